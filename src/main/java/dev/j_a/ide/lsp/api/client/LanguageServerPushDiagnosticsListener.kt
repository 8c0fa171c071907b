/*
 * Defines a message-bus topic for diagnostics that servers push, with two callbacks whose empty
 * defaults let a subscriber override just the one it needs.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Hears the diagnostics that a server pushes (textDocument/publishDiagnostics). */
interface LanguageServerPushDiagnosticsListener {
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}
    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
