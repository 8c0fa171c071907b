/*
 * Connects the IDE to one language server by handling the requests and notifications the server
 * sends to the client: capability registration, workspace edits, diagnostics, messages, documents
 * to show, progress and refresh requests. The server handle and the configuration are attached
 * after construction through setServer and setConfiguration. Several handlers check for a missing
 * configuration, log an error and return early, while refreshEditors and applyWorkspaceEdit
 * dereference it directly. Progress notifications go into a ProgressTracker, whose cancellations
 * are sent back to the server through cancelProgressOnServer. Diagnostics and refresh requests are
 * broadcast synchronously on the project message bus, and log texts come from a packed table in
 * the companion that is decoded per index on first use.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.ProgressTracker
import dev.j_a.ide.lsp.ServerCapabilitiesRegistry
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * Project, descriptor, work-done sequence and client capabilities are fixed at construction;
 * server and configuration stay null until their setters are called, so handlers that need them
 * must not run before that.
 */
class IdeLanguageClientImpl(
    val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, LanguageClientAdapter {

    /**
     * Null until setServer is called. registerCapability skips watched-file registration while it
     * is null, but handleCustomNotification dereferences it with !! and throws if no server has
     * been attached.
     */
    private var server: ServerHandle<*>? = null
    /**
     * Null until setConfiguration is called; applyEdit and publishDiagnostics test it and bail
     * out, while refreshEditors and applyWorkspaceEdit require it to be set.
     */
    private var configuration: LanguageServerConfiguration<*>? = null
    /**
     * Receives every dynamic registration and unregistration from the server; other code reads it
     * through getServerCapabilities.
     */
    private val serverCapabilities: ServerCapabilitiesStore = ServerCapabilitiesRegistry()
    /**
     * Copy-on-write set, so manage, unmanage and isManaged can be called from different threads
     * without extra locking; adding a URI that is already present leaves the set unchanged and
     * makes manage return false.
     */
    private val managedUris = CopyOnWriteArraySet<DocumentUri>()
    /**
     * The lambda passed here is how a cancel inside the tracker reaches the language server: it
     * forwards the token to cancelProgressOnServer.
     */
    private val progressTracker: ProgressTracker =
        ProgressTracker(project, { either: Either<String, Int> -> cancelProgressOnServer(either) })

    fun getServerCapabilities(): ServerCapabilitiesStore = serverCapabilities

    /**
     * Only logs an error when the capability was not announced; the caller keeps going, so an
     * unannounced progress feature is still processed.
     */
    private fun checkFeatureSupported(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            LOG.error(decodeString(21669, -25270) + feature)
        }
    }

    fun setServer(server: ServerHandle<*>) {
        this.server = server
    }

    fun setConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
    }

    /**
     * Returns false and logs an error when the URI was not managed, so unmatched or repeated calls
     * show up in the log instead of passing silently.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri)
        if (!removed) LOG.error(decodeString(21672, 11790) + uri.toString())
        return removed
    }

    override fun isManaged(uri: DocumentUri): Boolean {
        return managedUris.contains(uri)
    }

    /**
     * Returns false for a file that is already managed, with no error logged, unlike unmanage.
     */
    override fun manage(file: VirtualFile): Boolean {
        return managedUris.add(DocumentUri.of(file))
    }

    /**
     * A CancellationException is rethrown so cancellation of the calling coroutine still
     * propagates; any other failure from reset is logged as a warning and swallowed, so callers
     * never see it.
     */
    fun resetProgress() {
        try {
            progressTracker.reset()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decodeString(21673, 11138), e)
        }
    }

    /**
     * Cancels the tracked progress for this token; the tracker's callback may then send the cancel
     * on to the server.
     */
    override fun handleProgressToken(either: Either<String, Int>) {
        LOG.debug(decodeString(21667, 8324) + either)
        progressTracker.cancel(either)
    }

    /**
     * Each registration goes first to the server's watched-files handler, if the server has one,
     * and then into the capability store. The !! on configuration throws when a server with
     * watched files is attached before setConfiguration has been called.
     */
    override suspend fun registerCapability(params: RegistrationParams) {
        for (registration: Registration in params.registrations) {
            server?.watchedFiles?.registered(configuration!!, registration)
            serverCapabilities.register(registration)
        }
    }

    /**
     * Removes each listed registration from the capability store; the watched-files handler is not
     * told about unregistrations here.
     */
    override suspend fun unregisterCapability(params: UnregistrationParams) {
        for (unregistration: Unregistration in params.unregisterations) {
            serverCapabilities.unregister(unregistration)
        }
    }

    /**
     * Without a configuration, no position encoding is known, so the edit is refused with
     * applied=false. Otherwise the whole edit runs as one undoable write command, documents are
     * committed, and the response reports true. An exception thrown by the applier propagates
     * instead of producing a false response.
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (configuration == null) {
            LOG.error(decodeString(21671, -21952))
            return ApplyWorkspaceEditResponse(false)
        }
        // A label sent by the server names the command; when it is absent, a default label from
        // the message bundle is used.
        val label = params.label ?: LanguageServerMessageBundle.i18n(decodeString(21684, -10755))
        writeCommandAction<Unit>(project, label) { applyWorkspaceEdit(params) }
        // Committing all documents on the EDT after the write command brings the PSI in line with
        // the edited text before the response goes back to the server.
        withContext(Dispatchers.EDT) { PsiDocumentManager.getInstance(project).commitAllDocuments() }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(param: Any?) {
        // Telemetry events are not supported
    }

    /**
     * Listeners on the synchronous publisher run in order: receivedPushDiagnostics, then
     * afterReceivedPushDiagnostics, then an editor refresh. Diagnostics are therefore stored
     * before editors are asked to redraw.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (configuration == null) {
            LOG.error(decodeString(21687, 13650))
            return
        }
        val listener = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        listener.receivedPushDiagnostics(configuration!!, params)
        listener.afterReceivedPushDiagnostics(configuration!!, params)
        // Unlike the refresh* handlers, this refresh names the one document the diagnostics belong
        // to.
        refreshEditors(
            LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(params.uri)
        )
    }

    /**
     * The message is written to the server's debug log before the display decision, so even
     * suppressed messages leave a trace.
     */
    override suspend fun showMessage(description: MessageParams) {
        descriptor.serverSupport.getLogger().debug(
            decodeString(21670, -1640) + description.type + decodeString(21668, 20197) + description.message
        )
        // The descriptor's customization picks how this message is shown; Suppressed ends the
        // handling with nothing shown to the user.
        val messageDisplayType: ClientWindowUserInterfaceSupport.MessageDisplayType = descriptor.clientCustomization
            .windowUserInterfaceSupport.getMessageType(description)
        if (messageDisplayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
        // The server's own reported name is used as the title when known; otherwise a bundle text
        // is used.
        val serverName = configuration?.getServerInfo()?.name
            ?: LanguageServerMessageBundle.i18n(decodeString(21677, -30357))
        val support = descriptor.clientCustomization.windowUserInterfaceSupport
        // Any UI work in ShowMessageCoroutine has to happen on the EDT, so it is run inside this
        // context switch.
        withContext(Dispatchers.EDT) {
            ShowMessageCoroutine(description, messageDisplayType, support, serverName, this@IdeLanguageClientImpl).run()
        }
    }

    /**
     * In unit test mode no dialog can be shown, so the request answers null, which means no action
     * was chosen.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null
        val serverName = configuration?.getServerInfo()?.name
            ?: LanguageServerMessageBundle.i18n(decodeString(21665, -24821))
        // The dialog shows one button per action title, with the first as the default. getOrNull
        // turns a negative or out-of-range result into null instead of throwing; for example,
        // index 2 with two actions yields null.
        return withContext(Dispatchers.EDT) {
            // A request without actions is treated as an empty action list, so the map and
            // getOrNull below never see null.
            val actions = params.actions ?: emptyList()
            val index = Messages.showDialog(
                project, params.message, serverName,
                actions.map { it.title }.toTypedArray(), 0, messageIcon(params.type)
            )
            actions.getOrNull(index)
        }
    }

    /**
     * The URI is resolved as a VFS URL. A file that cannot be found yields success=false;
     * otherwise the file is opened, and it takes focus only when takeFocus is exactly true, so
     * null counts as false.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult? {
        return withContext(Dispatchers.EDT) {
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
            if (file == null) {
                ShowDocumentResult(false)
            } else {
                OpenFileDescriptor(project, file).navigate(params.takeFocus == true)
                ShowDocumentResult(true)
            }
        }
    }

    override suspend fun logMessage(message: MessageParams) {
        // This function is for informational or log level messages, they are ignored
    }

    /**
     * Folders come from the descriptor's workspace-folder provider and are converted one by one
     * into LSP WorkspaceFolder objects.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder?> {
        return descriptor.workspaceFolders.findWorkspaceFolders(project).map(
            WorkspaceFolderMapper::toWorkspaceFolder
        )
    }

    /**
     * Maps each requested item in order, so the reply has one value per item at the same position,
     * which is how the server matches values to items.
     */
    override suspend fun configuration(configurationParams: ConfigurationParams): List<Any?> {
        val configurationProvider = descriptor.clientConfiguration
        return configurationParams.items.map(configurationProvider::getConfigurationValue)
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        // If client has not initiated progress on its own, and if language server tries to initiate progress,
        // client has to announce, that it supports workDoneProgressCreate request at initialization request
        checkFeatureSupported(ClientFeatures.Window.workDoneProgressCreate)
        // The tracker is told about the token even when the feature check above failed, because
        // that check only logs.
        progressTracker.create(params.token)
    }

    /**
     * The Either value is either a standard work-done notification (left) or some other payload
     * (right). Both branches need a non-null token, and requireNotNull throws
     * IllegalArgumentException when it is missing.
     */
    override fun notifyProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            checkFeatureSupported(ClientFeatures.Window.workDoneProgressCreate)
            val token: Either<String, Int> = requireNotNull(params.token) { decodeString(21676, -12725) }

            val value: WorkDoneProgressNotification = params.value.left
            when (value) {
                is WorkDoneProgressBegin -> {
                    // A missing cancellable flag counts as not cancellable; percentage is passed
                    // through unchanged and may be null.
                    progressTracker.begin(
                        token,
                        value.title, value.message,
                        value.cancellable == true,
                        value.percentage
                    )
                }

                is WorkDoneProgressReport -> {
                    progressTracker.report(
                        token,
                        value.message,
                        value.cancellable == true,
                        value.percentage
                    )
                }

                is WorkDoneProgressEnd -> {
                    progressTracker.end(token, value.message)
                }
            }
        } else if (params.value.isRight) {
            val token: Either<String, Int> =
                requireNotNull(params.token) { decodeString(21680, 21645) }
            handleCustomNotification(token, params.value.right)
        }
    }

    override fun logTrace(trace: LogTraceParams) {
        // This method is for logging, trace messages are ignored
    }

    /**
     * This and the other refresh* handlers pass no document URI, so the refresh is not limited to
     * one file, unlike the one publishDiagnostics triggers.
     */
    override suspend fun refreshSemanticTokens() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlayValues() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * The assert is only checked when JVM assertions are on; otherwise a missing configuration
     * surfaces as a NullPointerException from the !! below. Listeners get refreshRequested first
     * and afterRefreshRequested second.
     */
    private fun refreshEditors(reason: LanguageServerRefreshListener.EditorRefreshReason, contentUri: DocumentUri? = null) {
        assert(configuration != null) { decodeString(21686, 28809) }
        val listener = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        listener.refreshRequested(configuration!!, reason, contentUri)
        listener.afterRefreshRequested(configuration!!, reason, contentUri)
    }

    /**
     * Looks up the server session keyed by the progress token. A null value or an empty JSON array
     * completes the session, while a non-empty array is reported to it as a delta. Both actions
     * are launched in the session's own scope, so this method returns without waiting for them.
     */
    private fun handleCustomNotification(
        progressId: Either<String, Int>,
        maybeDelta: Any?
    ) {
        // The !! means a payload arriving before setServer throws here.
        val session = server!!.sessions[progressId]
        if (session == null) {
            // Returning early when debug is off avoids building the log text for tokens with no
            // session.
            if (!LOG.isDebugEnabled()) return
            LOG.debug(decodeString(21678, -23876) + progressId)
            return
        }
        if (maybeDelta == null || maybeDelta is JsonArray && maybeDelta.isEmpty) {
            LOG.debug(decodeString(21675, -22133) + progressId)
            session.scope.launch { session.complete() }
            return
        }
        // With assertions off, a payload that is not a JsonArray is not caught here and fails at
        // the cast on the next line with ClassCastException.
        assert(maybeDelta is JsonArray) { decodeString(21664, -11784) }
        val delta = maybeDelta as JsonArray
        session.scope.launch { session.report(delta) }
    }

    /**
     * Runs only inside the write command from applyEdit, after its null check; the configuration's
     * position encoding tells the applier how to read the character offsets in the edit.
     */
    private fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams) {
        WorkspaceEditApplier.applyEdit(configuration!!.positionEncoding, params.edit)
    }

    /**
     * The property is copied to a local so the null check stays valid even if setServer runs at
     * the same time. With no server, the cancel is only logged; otherwise it is sent from the
     * server's scope without waiting for a reply.
     */
    private fun cancelProgressOnServer(either: Either<String, Int>) {
        val server = server
        if (server == null) {
            LOG.warn(decodeString(21679, -9721) + either)
            return
        }
        server.scope.launch { server.languageServer.cancelProgress(WorkDoneProgressCancelParams(either)) }
    }

    fun getDescriptor(): LanguageServerDescriptor<*> {
        return descriptor
    }

    companion object {
        // Strings of this class are stored encoded and decoded on first use
        private val packedStrings: Array<String?> = unpackStrings()
        /**
         * Per-index cache for decodeString, with the same 21 slots as packedStrings; a slot stays
         * null until its index is first requested.
         */
        private val decodedStrings = arrayOfNulls<String>(21)
        /**
         * Must stay below packedStrings and decodedStrings: companion initializers run in order,
         * and this one already calls decodeString, which reads both arrays.
         */
        private val LOG: Logger = Logger.getInstance(decodeString(21666, -20940))

        @JvmStatic
        internal fun messageIcon(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        /**
         * Fills the 21 slots from two packed strings. The first call consumes a three-character
         * string with firstLength 3, so it yields one entry and returns count 1; the second call
         * continues at that index. Its return value is not used.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(21)
            val count = unpackChunks("5&E", 3, 69, strings, 0)
            unpackChunks("m\u00ff4\u00betz.\u009f\u00a0\u001b\u00f9b\u0084=\u0091rlN\u00ebm\u00d4F\u008cW\u0016>o\u00c3?|M5\u00fd\u00f7<\u000a\u00aa\u000e\u00df\u00c5\u00882\u00d42\u00de\u00c6\u00b9\u0089{\u00c0\u001e\u00b6\u00a3\u0018\u00d3\u001b\u00b7\u00c4\u0094\u00a7W\u00d2\u0098`\u00a6\u000f\u00f7@\u0014y\u009d\u00fa\u0097\u00db\u0081\u0019\u00b5\u00bd\u00e6\u00a1[\$3Q&r\u00e8\u00adcF(\u00fc9\u00d0\u0084\u001f\u0010\u00faB`dd\u00c8\u00f9K\u0011L\u0082\u00f38-\u000c\u0011\u00e2k\u00a8\u00bbr\u00a5O\u000d\u00bb\u00d6\u00ce_\u0097\u000b9\u00ef.Y\u00ac\u009cN\u00adp\u00b1}\u00bcz\u00ea\u0002\u00e6Q\u00fa\u000c{\u00f8\u00a7v\u00c2i\u00f6\u00a6(;0\u00d6TM\"\u0000\u00c3\u000aE\\\u00dfl\u00f9\"\\\u000f\u007f|\u008f!^Q\u00ab\u0011\u00d2:\u0097\u00e0\u00d4\u001f\u00a5C\u000c\u0081[DP\u009d\u00a3'\u00f8P\u00ac=\u00c0\u00cc\u00b1r \u00d1\u008d\u00e5\u00d3\u00c0\u00afX\u00ad'\$\u00a4\"GBb\u00f17\\\u00abja\u00f0\u00e7\u00fb\u009e>\u0014\$\u0081/'lJ\u008d\u00d3\u001eG\u0083\u00a6\u008aS\u00cd\u00b3f\u00ae%\u00dd*\u00ef\u00a5\u009e~\u0018[\u008aE\u00cf\u00ae\u008a\u0092\u00a5\u00d5\u00f2v\u0098\u00bc\u0096<\u00e0/\u0014\u008b.\u0016\u00efLr\u00e3\u00a9\u00cf4~5ux\u009a\u00c3\u009f3\u0001\u00b7\"\u0006\u00a0-\u00f9\u00f1\u00b1\u00ba\u00df\u008cZ,Ux>\u0090\u0015\u007f\u001c\u009a\u0005\u00d1\"*\u00f3Q\u00c0=L\u00cc\u008c\u00f0\u0004\u00b1\u0004 \u00b1\u0097\u0085\u00c5\u00e5\u00d3\u0015\u0091\u00b4\u00ad\u001fj\u00811\u00e5f\u00e4\u00e0qMcHx\u00b4\u00c4s\u00fa/\u0098\u0006\u0010k.1.\u000a%\u00d8\u00a3\u00868o\u00de\u00ac\u009f@i\u00fc9\u00d0\u00b0\u0013\u00b5\u0011\u00a8\u00b1\u00ec\u00e8\u00c6\u00ba\u0094\u00c9\u00efuC\u0092\u00f6\u00b7\u0013\u000f\u000b=\u008b\u0003\u00f5\u009ee\u0099A\u001d^\u0013N\u0097\u00c0qh\u0018\u00fb\u00c83\u001aPm \u00f0\u0008\u00dc*\u009e\u001b\u00eaN\$=\"\u00041\u00d2\u0019\u00da\u00ca\u00d6\u00aa\u00f0\u0007\u007f2P\u00f7Y\u00d2\u00b4\u00de.Ep\u00e9\u00e8\u00fd\u0016\u00f8\u0011\u00ce\u00ee\u001cE\u00c2m}\u00c4\u00c6\u00be+\u00a0\u009d\u00e0\u00ba\u00bf4\u00f1S\u0092\"\u0085\u00ed\u00c6\u0084\u00f5\u00e9J\u009b\u00ea\u0006\u0001g#:\u000eM\u00fc\u00b4\u00e8q\u001f\u0081\u0080{\u00e4\u00f2\u00fc\u00a3y(`/\u0012\u00866yH\u00f1\u00ee\u0099\u00ca\u00fe-\u00b60y\u0082\u0009'\u0015)\u0011\u0012w)G\u00ce\u00feFV\u001b\u00bd\u0091\u00ca\u0009\u00df\u00177\u0092C\u00a3\u00da\u00d8\u00f7\u008c3\u00f1\u00ab\u0097\u0011\u0019\u00cba\u009f\u00aeF\u001d\u00e4\u0001g8\u001a\u0089zt]\u00d9\u00ab\u001b\u00e8|\u000b\u0082g\u00f2\u00ec#\u00f2\u00dc,\u00df\u00f7\u00ec\\V\u0005\u00c3\u0004\u00117\u00f9\u00d8\u0086\u001f\u00a3i\u00a1Py\u00b1>\u0010\u00e1&E\u000c\u00c1\u00b7\u009fXx\u00fd\u00e0\u008a\u00ad\u0003\"6\u00aa\u00bf\u00da\u00d00\u0012\u0019\u00dbk\u00c0^\u007fJq:\u00a5\"\" \u00d0\u00ca\u009c\u00ef\u00f0\u00b1\u00f0\u000263G\u0008s\u000c8\u000f\u0007b\u009b\u0082\u00d2\u00f7\u00d0{K3&O\u00cc\u00ec;\u0090\u00bc\u00a8\u0087):\u00dd\u001e\u0013\u00ed1S\u0095\u00bf\u0019\u00f7VW\u0009\u00bcH.%\u00e0\u00db\u0092[\u00d28\u00f1\u008e_Siz\u009a[\u00ed|\u00e9\u00e48\u00f5\u0092\u0011\u00d6", 'D'.code, 116, strings, count)
            return strings
        }

        // Each chunk after the first one is prefixed by a character holding its length
        private fun unpackChunks(data: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                var offset = 0
                do {
                    // The key for a character is the call's mask combined with a value that
                    // depends on the character's offset within its chunk, so the same character
                    // code changes differently at different offsets.
                    chars[offset] = (chars[offset].code xor (mask xor chunkKey(offset))).toChar()
                    offset++
                } while (offset < chars.size)
                target[index++] = String(chars).intern()
                position += length
                // The end test comes before reading the next length character, so the data must
                // end exactly at a chunk boundary; the return value is one past the last index
                // written.
                if (position >= data.length) return index
                length = data[position].code
                position++
            }
        }

        /**
         * Gives the per-offset key used by unpackChunks; the values repeat every seven offsets, so
         * offsets 0 and 7 get the same key.
         */
        private fun chunkKey(offset: Int): Int = when (offset % 7) {
            0 -> 62
            1 -> 37
            2 -> 31
            3 -> 90
            4 -> 81
            5 -> 93
            else -> 31
        }

        private fun decodeString(id: Int, seed: Int): String {
            // The id is XORed with 0x54a4 and kept to 16 bits to get the slot. For example, 21669
            // is 0x54a5, which gives index 1; an id that maps past slot 20 throws
            // ArrayIndexOutOfBoundsException.
            val index = (id xor 0x54a4) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = packedStrings[index]!!.toCharArray()
                // The starting key comes from the low byte of the first packed character, looked
                // up in stringKey; that character is then decoded like all the others.
                val key = stringKey(chars[0].code and 0xff)
                // Even positions use the seed's low byte and odd positions its second byte, each
                // minus the starting key. Adding 256 keeps a negative result in 0..255, so 10
                // minus 30 gives 236.
                var evenKey = (seed and 0xff) - key
                if (evenKey < 0) evenKey += 256
                var oddKey = ((seed and 0xffff) ushr 8) - key
                if (oddKey < 0) oddKey += 256
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        // After each character the key is rotated right by three bits within eight
                        // bits and XORed with the decoded character. Every character therefore
                        // depends on all earlier characters of the same parity, and one wrong
                        // character corrupts the rest.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // The decoded text is interned and cached, so later calls with the same id return
                // the cached string without decoding again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Maps a byte value to a starting key for decodeString. The caller masks its input to
         * 0..255, so the else branch is reached only by 255.
         */
        private fun stringKey(value: Int): Int = when (value) {
            0 -> 86
            1 -> 99
            2 -> 196
            3 -> 170
            4 -> 24
            5 -> 20
            6 -> 209
            7 -> 32
            8 -> 198
            9 -> 79
            10 -> 64
            11 -> 221
            12 -> 105
            13 -> 216
            14 -> 111
            15 -> 57
            16 -> 50
            17 -> 187
            18 -> 250
            19 -> 103
            20 -> 173
            21 -> 35
            22 -> 146
            23 -> 175
            24 -> 208
            25 -> 15
            26 -> 182
            27 -> 70
            28 -> 148
            29 -> 243
            30 -> 14
            31 -> 26
            32 -> 159
            33 -> 244
            34 -> 96
            35 -> 16
            36 -> 87
            37 -> 248
            38 -> 47
            39 -> 215
            40 -> 155
            41 -> 255
            42 -> 177
            43 -> 168
            44 -> 114
            45 -> 240
            46 -> 25
            47 -> 160
            48 -> 197
            49 -> 118
            50 -> 134
            51 -> 84
            52 -> 33
            53 -> 126
            54 -> 203
            55 -> 27
            56 -> 239
            57 -> 226
            58 -> 75
            59 -> 98
            60 -> 23
            61 -> 31
            62 -> 56
            63 -> 93
            64 -> 249
            65 -> 190
            66 -> 53
            67 -> 123
            68 -> 231
            69 -> 232
            70 -> 0
            71 -> 69
            72 -> 200
            73 -> 60
            74 -> 222
            75 -> 145
            76 -> 48
            77 -> 11
            78 -> 210
            79 -> 245
            80 -> 120
            81 -> 242
            82 -> 21
            83 -> 157
            84 -> 39
            85 -> 109
            86 -> 124
            87 -> 8
            88 -> 169
            89 -> 49
            90 -> 115
            91 -> 233
            92 -> 38
            93 -> 220
            94 -> 104
            95 -> 202
            96 -> 17
            97 -> 89
            98 -> 29
            99 -> 219
            100 -> 179
            101 -> 224
            102 -> 55
            103 -> 62
            104 -> 112
            105 -> 254
            106 -> 128
            107 -> 5
            108 -> 9
            109 -> 246
            110 -> 6
            111 -> 228
            112 -> 107
            113 -> 18
            114 -> 116
            115 -> 237
            116 -> 43
            117 -> 180
            118 -> 37
            119 -> 135
            120 -> 65
            121 -> 44
            122 -> 59
            123 -> 138
            124 -> 171
            125 -> 178
            126 -> 165
            127 -> 51
            128 -> 201
            129 -> 186
            130 -> 151
            131 -> 7
            132 -> 19
            133 -> 108
            134 -> 63
            135 -> 162
            136 -> 12
            137 -> 139
            138 -> 81
            139 -> 82
            140 -> 101
            141 -> 106
            142 -> 152
            143 -> 253
            144 -> 58
            145 -> 78
            146 -> 67
            147 -> 164
            148 -> 149
            149 -> 184
            150 -> 54
            151 -> 166
            152 -> 1
            153 -> 172
            154 -> 142
            155 -> 191
            156 -> 223
            157 -> 46
            158 -> 42
            159 -> 140
            160 -> 4
            161 -> 247
            162 -> 30
            163 -> 100
            164 -> 13
            165 -> 52
            166 -> 132
            167 -> 90
            168 -> 195
            169 -> 156
            170 -> 204
            171 -> 95
            172 -> 153
            173 -> 227
            174 -> 130
            175 -> 102
            176 -> 125
            177 -> 73
            178 -> 45
            179 -> 183
            180 -> 241
            181 -> 235
            182 -> 199
            183 -> 147
            184 -> 144
            185 -> 214
            186 -> 234
            187 -> 92
            188 -> 71
            189 -> 133
            190 -> 218
            191 -> 97
            192 -> 185
            193 -> 2
            194 -> 117
            195 -> 68
            196 -> 28
            197 -> 252
            198 -> 206
            199 -> 10
            200 -> 236
            201 -> 36
            202 -> 207
            203 -> 41
            204 -> 110
            205 -> 205
            206 -> 61
            207 -> 91
            208 -> 176
            209 -> 251
            210 -> 213
            211 -> 22
            212 -> 141
            213 -> 161
            214 -> 143
            215 -> 113
            216 -> 181
            217 -> 88
            218 -> 163
            219 -> 80
            220 -> 72
            221 -> 154
            222 -> 192
            223 -> 127
            224 -> 174
            225 -> 34
            226 -> 194
            227 -> 225
            228 -> 150
            229 -> 119
            230 -> 193
            231 -> 122
            232 -> 167
            233 -> 40
            234 -> 137
            235 -> 77
            236 -> 131
            237 -> 74
            238 -> 158
            239 -> 189
            240 -> 136
            241 -> 94
            242 -> 211
            243 -> 83
            244 -> 238
            245 -> 230
            246 -> 76
            247 -> 129
            248 -> 85
            249 -> 229
            250 -> 188
            251 -> 212
            252 -> 66
            253 -> 217
            254 -> 121
            else -> 3
        }
    }
}
