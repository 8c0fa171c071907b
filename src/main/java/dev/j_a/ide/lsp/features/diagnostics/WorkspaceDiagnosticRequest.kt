/*
 * Sends a workspace diagnostic pull request to a language server with the result ids of earlier
 * per-document reports, so the server can mark unchanged documents instead of resending them.
 */
package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.services.LanguageServer

internal class WorkspaceDiagnosticRequest(private val previousResultIds: List<PreviousResultId>) {
  suspend fun request(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceDiagnosticReport {
    val params = WorkspaceDiagnosticParams(previousResultIds)
    return server.workspaceService.diagnostic(params)
  }
}
