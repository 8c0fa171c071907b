/*
 * Keeps the registrations that a server adds and removes while it runs, keyed by id, so that a
 * feature check can list those of one LSP method. The concurrent map lets registering,
 * unregistering and querying overlap.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration
import java.util.concurrent.ConcurrentHashMap

/** Keeps the server's live registrations by their id. */
class ServerCapabilitiesRegistry : ServerCapabilitiesStore {
    /**
     * A new registration with an id already present replaces the old one.
     */
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        // Unregistering an unknown id does nothing.
        registrations.remove(unregistration.id)
    }

    /**
     * Scans every registration and returns a new list, empty when none has this method.
     */
    override fun registrations(method: String) = registrations.values.filter { it.method == method }
}
