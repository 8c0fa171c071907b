/*
 * When invoked, passes the watchers from the stored registration options, with the stored
 * configuration and the applier's current session, to the applier's shared sendChange function.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

// Hands the registered file watchers of the given configuration to the applier.
internal class WatchedFilesRegistrar(
  private val applier: SendDidChangeWatchedFilesChangeApplier,
  private val configuration: LanguageServerConfiguration<*>,
  private val options: DidChangeWatchedFilesRegistrationOptions,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // The session is read from the applier on each call rather than captured once.
    SendDidChangeWatchedFilesChangeApplier.sendChange(
      applier,
      configuration,
      applier.session(),
      options.watchers,
    )
  }
}
