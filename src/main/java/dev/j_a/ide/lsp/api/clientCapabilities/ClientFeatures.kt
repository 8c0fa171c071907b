/*
 * Describes client features as a name plus a test over the ClientCapabilities that the client
 * sends, so code can check that a capability was advertised before relying on it. The name only
 * serves toString.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may advertise in its capabilities. */
class ClientFeature(val name: String, private val advertised: (ClientCapabilities) -> Boolean) {
    fun isAdvertisedIn(capabilities: ClientCapabilities) = advertised(capabilities)
    override fun toString() = name
}

/**
 * Lets callers write capabilities.contains(feature), as the configuration's isSupported check
 * does.
 */
fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isAdvertisedIn(this)

object ClientFeatures {
    object Window {
        /**
         * Needs an explicit true: a missing window section or a null flag counts as not
         * advertised.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        /**
         * These count as advertised when their sub-capability object is present, whatever it
         * holds; a null textDocument section means none of them is.
         */
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
        val documentHighlight = ClientFeature("textDocument.documentHighlight") { it.textDocument?.documentHighlight != null }
        val colorProvider = ClientFeature("textDocument.colorProvider") { it.textDocument?.colorProvider != null }
        val codeAction = ClientFeature("textDocument.codeAction") { it.textDocument?.codeAction != null }
        val diagnostic = ClientFeature("textDocument.diagnostic") { it.textDocument?.diagnostic != null }
    }
}
