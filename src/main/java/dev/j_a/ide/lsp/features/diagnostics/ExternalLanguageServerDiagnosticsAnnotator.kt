/*
 * Feeds the servers' diagnostics into the external annotator cycle in three steps:
 * collectInformation decides whether any server serves the file, doAnnotate pulls fresh
 * diagnostics and gathers their quick fixes, and apply turns each diagnostic into an annotation.
 * The result is keyed by server id, and apply looks each id up again, so a server gone since
 * collecting is skipped.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.codeAction.CodeActionLambda
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Shows the servers' diagnostics of a file as annotations, with their quick fixes. */
class ExternalLanguageServerDiagnosticsAnnotator : ExternalAnnotator<AnnotatorInputData, AnnotatorDiagnostics>() {
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): AnnotatorInputData? {
        val servers = LanguageServerManager.getInstance(file.project).findServerConfigurations { it.descriptor.isSupported(file.virtualFile) }
        // Returning null when no server serves the file skips the later steps for it.
        if (servers.isEmpty()) return null
        return AnnotatorInputData(file.project, file.virtualFile, DocumentUri.of(file.virtualFile).asIdentifier(), editor.document)
    }

    /** Runs in the background: pulls the diagnostics where servers offer it, then asks for their code actions. */
    override fun doAnnotate(collectedInfo: AnnotatorInputData): AnnotatorDiagnostics = runBlocking {
        // Pulling comes first so that the pulled reports are stored before collecting starts.
        LanguageServerDiagnosticService.getInstance(collectedInfo.project).pullDiagnostics(collectedInfo.file)
        // runBlocking holds the background thread until both pulling and collecting are done.
        AnnotatorDiagnosticsCollector(collectedInfo.project, collectedInfo.file, collectedInfo, this@ExternalLanguageServerDiagnosticsAnnotator).collect()
    }

    override fun apply(file: PsiFile, annotationResult: AnnotatorDiagnostics, holder: AnnotationHolder) {
        // A file with no document gets no annotations.
        val document = FileDocumentManager.getInstance().getDocument(file.virtualFile) ?: return
        for ((serverId, diagnostics) in annotationResult.diagnostics) {
            // A server that is no longer found has its diagnostics dropped.
            val configuration = serverId.find(file.project) ?: continue
            for ((diagnostic, actions) in diagnostics) {
                val annotation = holder.newAnnotation(severity(diagnostic.severity), diagnostic.message)
                    .range(rangeToTextRange(configuration.positionEncoding, document, diagnostic.range))
                // Each command or code action becomes one fix on the annotation.
                actions.forEach { annotation.withFix(LanguageServerPlaceholderIntention(configuration, it)) }
                annotation.create()
            }
        }
    }

    /** Asks the server for the quick fixes of each diagnostic; those that it disabled are left out. */
    suspend fun loadDiagnosticsCodeActions(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        identifier: TextDocumentIdentifier,
        diagnostics: List<Diagnostic>,
    ): List<Pair<Diagnostic, List<Either<Command, CodeAction>>>> {
        // When the server or the client lacks code actions, every diagnostic is still returned,
        // with no fixes, so its annotation still shows.
        if (!configuration.isSupported(file, ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.codeAction)) {
            return diagnostics.map { it to emptyList() }
        }
        // One request per diagnostic, each awaited in turn, so n diagnostics cost n round trips;
        // each context names only that diagnostic and asks for quick fixes alone.
        return diagnostics.map { diagnostic ->
            val context = CodeActionContext(listOf(diagnostic)).apply { only = listOf(CodeActionKind.QuickFix) }
            diagnostic to configuration.sendRequestAsync(CodeActionLambda(CodeActionParams(identifier, diagnostic.range, context)))
                .filter { it.isLeft || it.right.disabled == null }
        }
    }

    /**
     * A missing severity is shown as a warning; Information becomes a weak warning and Hint plain
     * information.
     */
    private fun severity(severity: DiagnosticSeverity?) = when (severity) {
        DiagnosticSeverity.Error -> HighlightSeverity.ERROR
        DiagnosticSeverity.Warning, null -> HighlightSeverity.WARNING
        DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
        DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
    }
}
