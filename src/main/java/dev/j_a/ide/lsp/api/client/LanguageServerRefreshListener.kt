package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** Hears a server's requests to refresh what editors show; the document is null when all of them are meant. */
interface LanguageServerRefreshListener {
    /**
     * WorkspaceDiagnostics makes the diagnostic service pull the whole workspace again.
     */
    enum class EditorRefreshReason {
        TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics
    }

    /**
     * A null uri means every document of the server, not a single one.
     */
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}
    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    companion object {
        /**
         * JvmField makes TOPIC a plain static field for Java callers.
         */
        @JvmField
        val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)
    }
}
