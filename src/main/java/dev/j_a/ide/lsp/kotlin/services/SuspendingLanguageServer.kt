package dev.j_a.ide.lsp.kotlin.services

import dev.ide.lsp.impl.LanguageServerSession
import dev.ide.lsp.impl.SendRequestCoroutine
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/** A language server whose services suspend until the server answers. */
interface SuspendingLanguageServer<T : LanguageServer> {
    val textDocumentService: SuspendingTextDocumentService
    val workspaceService: SuspendingWorkspaceService
}

/** Sends one request to the server and waits for its answer; cancelling the wait cancels the request. */
interface LanguageServerRequests {
    suspend fun sendRequest(request: Any, call: (LanguageServer) -> CompletableFuture<*>): Any?
}

/**
 * The answer is cast to R without a check, so a wrong R fails only where the caller uses the
 * value.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <R> LanguageServerSession.send(params: Any, call: LanguageServer.() -> CompletableFuture<*>): R =
    SendRequestCoroutine(this, params, call).run() as R
