/*
 * Caches the latest diagnostics per server and document, filled by pushes from the message bus and
 * by pull requests. A pulled report keeps the result id the server gave it, and when the server
 * answers that nothing changed, the cached items stay while only the id is updated. A
 * workspace-diagnostics refresh launches a workspace-wide pull in the server's scope. The
 * annotator calls pullDiagnostics before it collects.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LanguageServerManagerImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.util.concurrent.ConcurrentHashMap

/** A report's diagnostics with the id the server gave it; pushed diagnostics have none. */
data class CachedDiagnosticReport(val resultId: String?, val items: List<Diagnostic>)

/** The diagnostics of each file per server: the last pushed or pulled ones. */
class LanguageServerDiagnosticService(private val project: Project) : LanguageServerPushDiagnosticsListener, LanguageServerRefreshListener {
    /**
     * Keyed by server id and normalized URI, so a push and a pull for the same file overwrite one
     * entry.
     */
    private val reports = ConcurrentHashMap<Pair<LanguageServerId, DocumentUri>, CachedDiagnosticReport>()

    init {
        // Subscribes on construction; events published before the service is first created are not
        // seen.
        project.messageBus.connect().apply {
            subscribe(LanguageServerPushDiagnosticsListener.TOPIC, this@LanguageServerDiagnosticService)
            subscribe(LanguageServerRefreshListener.TOPIC, this@LanguageServerDiagnosticService)
        }
    }

    /**
     * Scans every entry for this URI and returns one list per server; a file that no server
     * reported gives an empty map.
     */
    fun diagnostics(file: VirtualFile): Map<LanguageServerId, List<Diagnostic>> {
        val uri = DocumentUri.of(file)
        return reports.filterKeys { it.second == uri }.entries.associate { it.key.first to it.value.items }
    }

    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        // A push replaces the whole entry and drops any result id, so a later pull starts from a
        // report without one.
        reports[configuration.id to DocumentUri.of(params.uri)] = CachedDiagnosticReport(null, params.diagnostics)
    }

    override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) {
        // Refreshes for other reasons are ignored here.
        if (reason == LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics) {
            // Launched rather than awaited, because this callback does not suspend; it runs in the
            // server's own scope.
            configuration.handle.scope.launch { pullWorkspaceDiagnostics(configuration) }
        }
    }

    /** Pulls the file's diagnostics from each server that serves it; an unchanged report keeps the cached items. */
    suspend fun pullDiagnostics(file: VirtualFile) {
        val uri = DocumentUri.of(file)
        val synchronizer = project.getService(LanguageServerManagerImpl::class.java).synchronizer
        // Only servers that offer textDocument/diagnostic, where the client also advertises it,
        // are asked.
        for (configuration in LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.diagnostic, ClientFeatures.TextDocument.diagnostic)
        }) {
            val key = configuration.id to uri
            // The version is null when the synchronizer holds no version for this server and file.
            val identifier = VersionedTextDocumentIdentifier(uri.toString(), synchronizer.version(configuration, uri))
            // The cached report, with its result id, goes into the request.
            val report = configuration.sendRequestAsync { DocumentDiagnosticRequest(identifier, reports[key]).request(it) }
            // Left is a full report that replaces the cache; right means unchanged. E.g. cached
            // items [a, b] with id 3 and an unchanged answer with id 4 leave [a, b] under id 4.
            reports[key] = if (report.isLeft) CachedDiagnosticReport(report.left.resultId, report.left.items)
                else CachedDiagnosticReport(report.right.resultId, reports[key]?.items.orEmpty())
        }
    }

    /** Pulls the diagnostics of the whole workspace from the server if it offers it; an unchanged report keeps the cached items. */
    suspend fun pullWorkspaceDiagnostics(configuration: LanguageServerConfiguration<*>) {
        // Uses the static-or-registered server check alone, with no client-side check.
        if (!configuration.serverCapabilities.let { ServerFeatures.Workspace.diagnostic.isSupported(it, configuration.handle.client.getServerCapabilities()) }) return
        // Only reports that have a result id are listed, so pushed ones are never named as
        // previous.
        val previous = reports.filter { it.key.first == configuration.id && it.value.resultId != null }
            .map { PreviousResultId(it.key.second.toString(), it.value.resultId) }
        val report = configuration.sendRequestAsync { WorkspaceDiagnosticRequest(previous).request(it) }
        // Each item is full (left) or unchanged (right) and is stored as in pullDiagnostics;
        // documents missing from the answer keep their entries.
        for (item in report.items) {
            if (item.isLeft) {
                reports[configuration.id to DocumentUri.of(item.left.uri)] = CachedDiagnosticReport(item.left.resultId, item.left.items)
            } else {
                val key = configuration.id to DocumentUri.of(item.right.uri)
                reports[key] = CachedDiagnosticReport(item.right.resultId, reports[key]?.items.orEmpty())
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = project.getService(LanguageServerDiagnosticService::class.java)
    }
}
