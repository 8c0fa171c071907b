/*
 * Wraps the session's lsp4j text document service for suspending callers. The four did
 * notifications go straight to the lsp4j service and return at once. Each request goes through
 * session.send, suspends until the server answers, and comes back cast to the declared return
 * type.
 */
package dev.j_a.ide.lsp.kotlin.services

import dev.ide.lsp.impl.LanguageServerSession
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/** The server's text document service; requests suspend until the server answers, notifications are sent at once. */
class SuspendingTextDocumentService internal constructor(private val session: LanguageServerSession) {
    /**
     * A getter, not a stored value: it reads session.server on each access, so notifications reach
     * whatever server the session holds at that moment.
     */
    private val service get() = session.server.languageServer().textDocumentService

    fun didOpen(params: DidOpenTextDocumentParams) = service.didOpen(params)
    fun didChange(params: DidChangeTextDocumentParams) = service.didChange(params)
    fun didSave(params: DidSaveTextDocumentParams) = service.didSave(params)
    fun didClose(params: DidCloseTextDocumentParams) = service.didClose(params)

    /**
     * Inside the lambda, textDocumentService is the receiving LanguageServer's own property, not
     * this class's service getter; the cast is unchecked, so a null answer comes back as null.
     */
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        session.send(params) { textDocumentService.prepareRename(params) }

    suspend fun rename(params: RenameParams): WorkspaceEdit? = session.send(params) { textDocumentService.rename(params) }

    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
        session.send(params) { textDocumentService.linkedEditingRange(params) }

    suspend fun documentHighlight(params: DocumentHighlightParams): List<DocumentHighlight>? =
        session.send(params) { textDocumentService.documentHighlight(params) }

    suspend fun documentColor(params: DocumentColorParams): List<ColorInformation>? =
        session.send(params) { textDocumentService.documentColor(params) }

    /**
     * The nullable type argument lets a null answer through the cast, and orEmpty turns it into an
     * empty list.
     */
    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>> =
        session.send<List<Either<Command, CodeAction>>?>(params) { textDocumentService.codeAction(params) }.orEmpty()

    /**
     * Returns the server's resolved action, not the one passed in, which is sent as the request's
     * params.
     */
    suspend fun resolveCodeAction(action: CodeAction): CodeAction = session.send(action) { textDocumentService.resolveCodeAction(action) }

    suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport =
        session.send(params) { textDocumentService.diagnostic(params) }
}
