package dev.ide.lsp.features.documentColor

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a `textDocument/documentColor` request with the given params to the server's
 * text document service.
 */
internal class DocumentColorRequest(private val params: DocumentColorParams) {
  suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<ColorInformation>? =
    server.textDocumentService.documentColor(params)
}
