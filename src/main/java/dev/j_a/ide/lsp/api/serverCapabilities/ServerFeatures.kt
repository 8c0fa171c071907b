/*
 * Describes server features by their LSP method and two tests: one over the static capabilities
 * from initialize and one over each dynamic registration of that method. Either test passing is
 * enough. Sub-features share their parent's method and read a flag from the registration's
 * options.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonObject
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A feature that a server offers in its capabilities, or by a registration of [method]. */
class ServerFeature(
    val method: String,
    private val offered: (ServerCapabilities) -> Boolean,
    private val registered: (Registration) -> Boolean = { true },
) {
    // E.g. a server with a null renameProvider that registered textDocument/rename still supports
    // rename, because the default registration test accepts any registration.
    fun isSupported(capabilities: ServerCapabilities, store: ServerCapabilitiesStore): Boolean =
        offered(capabilities) || store.registrations(method).any(registered)
}

/**
 * A plain true or any options object (the right side) turns a provider on; false or null leaves it
 * off.
 */
private fun isOn(provider: Either<Boolean, *>?) = provider != null && (provider.isRight || provider.left == true)

/**
 * Missing options, options that are not a JSON object, a missing name or a value that is not a
 * primitive all give false.
 */
private fun option(name: String): (Registration) -> Boolean =
    { (it.registerOptions as? JsonObject)?.get(name)?.takeIf { value -> value.isJsonPrimitive }?.asBoolean == true }

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename", { isOn(it.renameProvider) })
        /**
         * Statically only the options form can enable prepare; a registration needs
         * prepareProvider true in its options.
         */
        val prepareRename = ServerFeature("textDocument/rename", { it.renameProvider?.right?.prepareProvider == true }, option("prepareProvider"))
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange", { isOn(it.linkedEditingRangeProvider) })
        val documentHighlight = ServerFeature("textDocument/documentHighlight", { isOn(it.documentHighlightProvider) })
        val documentColor = ServerFeature("textDocument/documentColor", { isOn(it.colorProvider) })
        val codeAction = ServerFeature("textDocument/codeAction", { isOn(it.codeActionProvider) })
        val codeActionResolve = ServerFeature("textDocument/codeAction", { it.codeActionProvider?.right?.resolveProvider == true }, option("resolveProvider"))
        /**
         * Any diagnosticProvider options object counts, as the provider has no boolean form.
         */
        val diagnostic = ServerFeature("textDocument/diagnostic", { it.diagnosticProvider != null })
    }

    object Workspace {
        /**
         * Shares the textDocument/diagnostic method, so a registration counts only with
         * workspaceDiagnostics set.
         */
        val diagnostic = ServerFeature("textDocument/diagnostic", { it.diagnosticProvider?.isWorkspaceDiagnostics == true }, option("workspaceDiagnostics"))
    }
}
