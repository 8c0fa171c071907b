/*
 * Gathers the diagnostics that each language server has published for one file and asks the
 * annotator for code actions for them. The result is an AnnotatorDiagnostics keyed by server id.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class AnnotatorDiagnosticsCollector(
  private val project: Project,
  private val file: VirtualFile,
  private val data: AnnotatorInputData,
  private val annotator: ExternalLanguageServerDiagnosticsAnnotator,
) {
  suspend fun collect(): AnnotatorDiagnostics {
    val diagnosticsPerServer = LanguageServerDiagnosticService.getInstance(project).diagnostics(file)
    val diagnosticsData = diagnosticsPerServer.mapNotNull { (serverId, diagnostics) ->
      val configuration = serverId.find(project) ?: return@mapNotNull null

      val codeActions = annotator.loadDiagnosticsCodeActions(
        project,
        configuration,
        file,
        data.documentIdentifier,
        diagnostics,
      )

      serverId to codeActions
    }.toMap()

    return AnnotatorDiagnostics(data.documentIdentifier, diagnosticsData)
  }
}
