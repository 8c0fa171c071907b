/*
 * Runs a suspending block with the session's current server as receiver and returns the block's
 * result.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class InvokeServerBridgeCoroutine (
    private val session: LanguageServerSession,
    val block: suspend SuspendingIdeLanguageServer.()->Any
)
{
    public suspend fun run (): Any? = block.invoke (session.server)
}
