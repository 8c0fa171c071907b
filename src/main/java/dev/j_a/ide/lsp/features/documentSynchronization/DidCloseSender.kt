/*
 * Keeps a document URI and, when invoked with a server, tells that server's text document service
 * the document was closed.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

// Sends a didClose notification for the captured document URI.
internal class DidCloseSender(
  private val uri: DocumentUri,
) {
  suspend operator fun invoke(receiver: SuspendingLanguageServer<out LanguageServer>) {
    // The identifier is built from the URI at call time.
    receiver
      .textDocumentService
      .didClose(DidCloseTextDocumentParams(uri.asIdentifier()))
  }
}
