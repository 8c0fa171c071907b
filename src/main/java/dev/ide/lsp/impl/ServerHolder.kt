package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** A described server of a project and its current connection, if it runs. */
class ServerHolder<T : LanguageServer>(val descriptor: LanguageServerDescriptor<T>) {
    /**
     * Volatile because start, restart and stop write these on background threads while lookups
     * read them from others.
     */
    @Volatile var handle: ServerHandle<T>? = null
    @Volatile var configuration: LanguageServerConfiguration<T>? = null
}
