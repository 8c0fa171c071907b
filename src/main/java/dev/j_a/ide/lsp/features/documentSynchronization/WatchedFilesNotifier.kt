package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.services.LanguageServer

// Sends an empty didChangeWatchedFiles notification to the server's workspace service.
internal class WatchedFilesNotifier {
  suspend operator fun invoke(receiver: SuspendingLanguageServer<out LanguageServer>) {
    try {
      val workspaceService: SuspendingWorkspaceService = receiver.workspaceService
      workspaceService
        .didChangeWatchedFiles(DidChangeWatchedFilesParams())
    } catch (e: IllegalStateException) {
      throw rethrow(e)
    }
  }

  companion object {
    private fun rethrow(e: IllegalStateException): IllegalStateException = e
  }
}
