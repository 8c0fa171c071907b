/*
 * A request as a reusable function: given a server, it asks for the highlights at one position of
 * one document. It returns an empty list when the server answers null.
 */
package dev.ide.lsp.features.documentHighlight

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentHighlightLambda(private val uri: String, private val position: Position) :
    suspend (SuspendingLanguageServer<out LanguageServer>) -> List<DocumentHighlight> {

    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<DocumentHighlight> =
        server.textDocumentService.documentHighlight(DocumentHighlightParams(TextDocumentIdentifier(uri), position)).orEmpty()
}
