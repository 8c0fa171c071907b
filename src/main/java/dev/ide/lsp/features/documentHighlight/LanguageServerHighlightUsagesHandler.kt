/*
 * Finds the usages of the symbol at the caret across the servers that support document highlights,
 * sorted into read and write ranges. computeUsages picks those servers, empties both lists and
 * blocks while HighlightUsagesCoroutine runs. lsHighlightUsages, given a scope, document and
 * offset, queries the servers concurrently. After waiting for all of them, it converts each
 * highlight's range with its server's encoding.
 */
package dev.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DocumentHighlightKind
import java.util.concurrent.CopyOnWriteArrayList

/** Highlights the usages of the symbol at the editor's caret, as the servers of the file find them, split into reads and writes. */
class LanguageServerHighlightUsagesHandler(val editor: Editor, private val file: VirtualFile) {
    /**
     * Filled by lsHighlightUsages and read by callers afterwards; copy-on-write lists can be
     * iterated from another thread while they grow.
     */
    val readUsages = CopyOnWriteArrayList<TextRange>()
    val writeUsages = CopyOnWriteArrayList<TextRange>()

    /** Called by the IDE in the background. */
    fun computeUsages() {
        // Without a project no server can be looked up, and the lists keep the contents of the
        // previous call.
        val project = editor.project ?: return
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.documentHighlight, ClientFeatures.TextDocument.documentHighlight)
        }
        // Cleared before the new query so ranges from an earlier caret position don't mix in; a
        // reader during the call may see them empty.
        readUsages.clear()
        writeUsages.clear()
        // runBlocking returns only when the coroutine and all its children are done, so whatever
        // they add is in the lists when computeUsages returns.
        runBlocking { HighlightUsagesCoroutine(this@LanguageServerHighlightUsagesHandler, project, file, configurations)(this) }
    }

    suspend fun lsHighlightUsages(
        scope: CoroutineScope,
        project: Project,
        file: VirtualFile,
        document: Document,
        offset: Int,
        configurations: Collection<LanguageServerConfiguration<*>>,
    ) {
        val uri = DocumentUri.of(file).toString()
        // There is one async per server in the given scope. If any request throws, awaitAll
        // rethrows and nothing is added, because adding starts only after all answers are in.
        val answers = configurations.map { scope.async { it to DocumentHighlightRequest(it, document, offset, uri)() } }.awaitAll()
        for ((configuration, highlights) in answers) {
            for (highlight in highlights) {
                // Each server's ranges are converted with its own position encoding, since servers
                // can count columns differently.
                val range = readAction { rangeToTextRange(configuration.positionEncoding, document, highlight.range) }
                // Every kind other than Write, including Text and a missing kind, counts as a
                // read.
                if (highlight.kind == DocumentHighlightKind.Write) writeUsages += range else readUsages += range
            }
        }
    }
}
