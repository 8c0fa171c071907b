package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class WorkspaceDiagnosticRequest(
  private val previousResultIds: List<PreviousResultId>,
  private val partialResultToken: Either<String, Int>? = null,
) {
  suspend fun request(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceDiagnosticReport {
    val params = WorkspaceDiagnosticParams(previousResultIds)
    params.partialResultToken = partialResultToken
    return server.workspaceService.diagnostic(params)
  }
}
