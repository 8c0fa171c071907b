/*
 * Holds a versioned document identifier and its content changes from construction, then sends both
 * as one didChange notification to the server passed in at call time.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

// Sends a didChange notification built from the captured document identifier and content changes.
internal class DidChangeSender(
  private val identifier: VersionedTextDocumentIdentifier,
  private val changes: List<TextDocumentContentChangeEvent>,
) {
  /**
   * Each call sends the same captured identifier and list, so a second call repeats the
   * notification.
   */
  suspend operator fun invoke(receiver: SuspendingLanguageServer<out LanguageServer>) {
    receiver
      .textDocumentService
      .didChange(
        DidChangeTextDocumentParams(
          identifier,
          changes,
        ),
      )
  }
}
