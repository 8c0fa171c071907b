/*
 * Collects colours from every server that serves the file and supports documentColor on both
 * sides, sending one request per server. Results are concatenated in the order the configurations
 * are found. Each range is converted to a TextRange with that server's own position encoding.
 */
package dev.ide.lsp.features.documentColor

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.DocumentColorParams
import java.awt.Color

/** The colours of a file, as the servers that serve it find them. */
object LanguageServerDocumentColors {
    suspend fun collectColors(project: Project, file: VirtualFile): List<Pair<TextRange, Color>> {
        // A file without a document yields no colours, and no request is sent.
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyList()
        val params = DocumentColorParams(DocumentUri.of(file).asIdentifier())
        return LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.documentColor, ClientFeatures.TextDocument.colorProvider)
        }.flatMap { configuration ->
            configuration.sendRequestAsync { DocumentColorRequest(params)(it) }.orEmpty().map { info ->
                val color = Color(info.color.red.toFloat(), info.color.green.toFloat(), info.color.blue.toFloat(), info.color.alpha.toFloat())
                // Protocol colour components are fractions from 0 to 1, which fits Color's float
                // constructor; for example, red 1.0 gives getRed 255. The range is converted under
                // a read action because the conversion reads the document.
                readAction { rangeToTextRange(configuration.positionEncoding, document, info.range) } to color
            }
        }
    }
}
