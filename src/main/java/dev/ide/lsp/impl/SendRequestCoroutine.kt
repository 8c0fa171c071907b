package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.LanguageServerRequests
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

internal class SendRequestCoroutine (
    private val session: LanguageServerSession,
    val request: Any,
    val function: LanguageServer.()->CompletableFuture<*>,

)
{
    // The server passed to the callback is ignored; the call always goes to the session's current server.
    public suspend fun run (): Any? = (session.server as LanguageServerRequests)
        .sendRequest(request) {_: LanguageServer ->
            function.invoke(session.server.languageServer()) }

}
