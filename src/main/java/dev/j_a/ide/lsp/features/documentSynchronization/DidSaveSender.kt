package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

// Sends a didSave notification with the captured params to the server's text document service.
internal class DidSaveSender(
  private val params: DidSaveTextDocumentParams,
) {
  suspend operator fun invoke(receiver: SuspendingLanguageServer<out LanguageServer>) {
    receiver
      .textDocumentService
      .didSave(params)
  }
}
