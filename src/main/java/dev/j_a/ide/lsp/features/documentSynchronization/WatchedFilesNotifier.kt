package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.services.LanguageServer

// Sends an empty didChangeWatchedFiles notification to the server's workspace service.
internal class WatchedFilesNotifier {
  suspend operator fun invoke(receiver: SuspendingLanguageServer<out LanguageServer>) {
    receiver.workspaceService
      .didChangeWatchedFiles(DidChangeWatchedFilesParams())
  }
}
