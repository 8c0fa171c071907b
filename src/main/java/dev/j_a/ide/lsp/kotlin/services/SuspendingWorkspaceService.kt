/*
 * Wraps the session's lsp4j workspace service: the watched-files notification goes straight to
 * lsp4j without waiting, while diagnostic and executeCommand go through session.send and suspend
 * until the server answers.
 */
package dev.j_a.ide.lsp.kotlin.services

import dev.ide.lsp.impl.LanguageServerSession
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport

/** The server's workspace service; requests suspend until the server answers, notifications are sent at once. */
class SuspendingWorkspaceService internal constructor(private val session: LanguageServerSession) {
    fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) =
        session.server.languageServer().workspaceService.didChangeWatchedFiles(params)

    suspend fun diagnostic(params: WorkspaceDiagnosticParams): WorkspaceDiagnosticReport =
        session.send(params) { workspaceService.diagnostic(params) }

    /**
     * A command's answer has no fixed type, so it is returned as it came, null included.
     */
    suspend fun executeCommand(params: ExecuteCommandParams): Any? = session.send(params) { workspaceService.executeCommand(params) }
}
