/*
 * Connects lsp4j's LanguageClient, whose methods lsp4j calls for each message from the server, to
 * a suspending LanguageClientAdapter. Requests with an answer go through request, which hands
 * lsp4j a future that completes with the adapter's result. Requests without an answer go through
 * done, whose future completes with null. Three notifications go through notify and return
 * nothing, and telemetryEvent, notifyProgress and logTrace call the adapter directly. The bridge
 * holds no state beyond the adapter and the scope its coroutines run in.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** What a server sends to the client, as suspending functions. */
interface LanguageClientAdapter {
    suspend fun registerCapability(params: RegistrationParams)
    suspend fun unregisterCapability(params: UnregistrationParams)
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    fun telemetryEvent(param: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(description: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult?
    suspend fun logMessage(message: MessageParams)
    suspend fun workspaceFolders(): List<WorkspaceFolder?>
    /**
     * One answer per requested item, in order, with null for a section not known, as ClientTest
     * expects with Error and null.
     */
    suspend fun configuration(configurationParams: ConfigurationParams): List<Any?>
    suspend fun createProgress(params: WorkDoneProgressCreateParams)
    /**
     * Not suspending, like telemetryEvent and logTrace: the bridge calls it synchronously, so each
     * progress update is fully handled before the bridge returns.
     */
    fun notifyProgress(params: ProgressParams)
    fun logTrace(trace: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * Bridges lsp4j's client interface to the suspending [client]. Each message starts at once on lsp4j's thread,
 * so the messages are handled in the order they came, and goes on in [scope] where it suspends.
 */
class LanguageClientBridge(private val client: LanguageClientAdapter, private val scope: CoroutineScope) : LanguageClient {
    /**
     * UNDISPATCHED runs block on the calling thread until its first suspension; the future
     * completes with block's result, fails if block throws, and is cancelled if scope is.
     */
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future(start = CoroutineStart.UNDISPATCHED) { block() }
    /**
     * lsp4j types answerless requests as CompletableFuture of Void, so block's Unit is replaced by
     * null.
     */
    private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = request { block(); null }
    /**
     * A notification gets no future, since lsp4j expects no answer; a failure ends up in scope's
     * job, not in a reply.
     */
    private fun notify(block: suspend () -> Unit) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
    }

    override fun registerCapability(params: RegistrationParams) = done { client.registerCapability(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { client.unregisterCapability(params) }
    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyEdit(params) }
    override fun telemetryEvent(param: Any?) = client.telemetryEvent(param)
    override fun publishDiagnostics(params: PublishDiagnosticsParams) = notify { client.publishDiagnostics(params) }
    override fun showMessage(params: MessageParams) = notify { client.showMessage(params) }
    override fun showMessageRequest(params: ShowMessageRequestParams) = request { client.showMessageRequest(params) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun logMessage(params: MessageParams) = notify { client.logMessage(params) }
    @Suppress("UNCHECKED_CAST")
    override fun workspaceFolders() = request { client.workspaceFolders() as List<WorkspaceFolder> }
    @Suppress("UNCHECKED_CAST")
    override fun configuration(params: ConfigurationParams) = request { client.configuration(params) as List<Any> }
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { client.createProgress(params) }
    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = done { client.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { client.refreshCodeLenses() }
    override fun refreshInlayHints() = done { client.refreshInlayHints() }
    /**
     * lsp4j's inline values refresh is forwarded to the adapter's refreshInlayValues.
     */
    override fun refreshInlineValues() = done { client.refreshInlayValues() }
    /**
     * lsp4j's refreshDiagnostics is forwarded to refreshWorkspaceDiagnostics.
     */
    override fun refreshDiagnostics() = done { client.refreshWorkspaceDiagnostics() }
}
