package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerId
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** What the annotator collected on the event thread for a file. */
class AnnotatorInputData(val project: Project, val file: VirtualFile, val documentIdentifier: TextDocumentIdentifier, val document: Document)

/** The diagnostics of a file per server, each with its code actions. */
class AnnotatorDiagnostics(
    val documentIdentifier: TextDocumentIdentifier,
    val diagnostics: Map<LanguageServerId, List<Pair<Diagnostic, List<Either<Command, CodeAction>>>>>,
)
