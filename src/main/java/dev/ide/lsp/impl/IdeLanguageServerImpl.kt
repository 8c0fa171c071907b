/*
 * Adapts an lsp4j server proxy for suspending callers. Both services work through one session
 * built on this object. sendRequest applies the given call to the proxy and suspends until its
 * future completes.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.kotlin.services.LanguageServerRequests
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/** The suspending side of an lsp4j server proxy. */
class IdeLanguageServerImpl(private val languageServer: LanguageServer, scope: CoroutineScope) :
    SuspendingIdeLanguageServer, LanguageServerRequests {
    val session = LanguageServerSession(this, scope)
    override val textDocumentService = SuspendingTextDocumentService(session)
    override val workspaceService = SuspendingWorkspaceService(session)

    override fun languageServer() = languageServer

    /**
     * A failed future is rethrown from await; the result is returned untyped, for the caller to
     * cast.
     */
    override suspend fun sendRequest(request: Any, call: (LanguageServer) -> CompletableFuture<*>): Any? = call(languageServer).await()
}
