/*
 * Sends a pull-style text document diagnostic request for one versioned document to a language
 * server, along with the result id of a cached earlier report if there is one.
 */
package dev.j_a.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentDiagnosticRequest(
  private val identifier: VersionedTextDocumentIdentifier,
  private val previousResult: CachedDiagnosticReport?
) {
  suspend fun request(server: SuspendingLanguageServer<out LanguageServer>): DocumentDiagnosticReport {
    val params = DocumentDiagnosticParams(identifier)
    // This stays null when no report is cached, so the server is asked for a full report and not
    // an unchanged one.
    params.previousResultId = previousResult?.resultId

    return server.textDocumentService.diagnostic(params)
  }
}
