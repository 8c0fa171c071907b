package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

/** A connected language server: its suspending services and the lsp4j proxy behind them. */
interface SuspendingIdeLanguageServer : SuspendingLanguageServer<LanguageServer> {
    /**
     * The lsp4j proxy itself, for calls the suspending services don't cover.
     */
    fun languageServer(): LanguageServer
}
