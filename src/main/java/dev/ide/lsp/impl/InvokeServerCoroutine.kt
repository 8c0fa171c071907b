/*
 * Runs a suspending block that returns nothing, with the session's current server as its receiver.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class InvokeServerCoroutine (
    private val session: LanguageServerSession,
    val block: suspend SuspendingIdeLanguageServer.()->Unit
)
{
    public suspend fun run () = block.invoke(session.server)
}
