package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration

/** The capabilities that a server registered and unregistered while it runs. */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)
    fun unregister(unregistration: Unregistration)
    /**
     * The live registrations of one method; empty when there are none.
     */
    fun registrations(method: String): List<Registration>
}
