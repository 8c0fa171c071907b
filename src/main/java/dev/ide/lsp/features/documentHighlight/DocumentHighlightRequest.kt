package dev.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.Position

/**
 * Converts the offset to a server position (inside a read action unless read access is
 * already held), then sends the document highlight request through the configuration.
 */
internal class DocumentHighlightRequest(
  private val configuration: LanguageServerConfiguration<*>,
  private val document: Document,
  private val offset: Int,
  private val uri: String
) {
  suspend operator fun invoke(): List<DocumentHighlight> {
    val position =
      if (ApplicationManager.getApplication().isReadAccessAllowed) {
        configuration.positionEncoding.toPosition(document, offset)
      } else {
        readAction {
          configuration.positionEncoding.toPosition(document, offset)
        }
      }

    return configuration.sendRequestAsync(DocumentHighlightLambda(uri, position))
  }
}
