package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.InvokeServerBridgeCoroutine
import dev.ide.lsp.impl.ServerHandle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** Identifies a language server of a project; its configuration is found again with [find]. */
data class LanguageServerId(val id: String) {
    /**
     * Looks the configuration up again on each call; null when no configuration of the manager has
     * this id, and the first wins if several do.
     */
    fun find(project: Project): LanguageServerConfiguration<*>? =
        LanguageServerManager.getInstance(project).findServerConfigurations { it.id == this }.firstOrNull()
}

/** A started and initialized language server: what it supports, its position encoding and its requests. */
class LanguageServerConfiguration<T : LanguageServer> internal constructor(
    val project: Project,
    val descriptor: LanguageServerDescriptor<T>,
    val positionEncoding: PositionEncoding,
    private val initializeResult: InitializeResult,
    internal val handle: ServerHandle<T>,
) {
    val id = LanguageServerId(descriptor.id)
    /**
     * Read from the initialize result on each access; it lacks dynamic registrations, which
     * isSupported checks separately.
     */
    val serverCapabilities: ServerCapabilities get() = initializeResult.capabilities

    fun getServerInfo(): ServerInfo? = initializeResult.serverInfo

    /** True when the server serves the file, offers the feature (statically or registered) and the client advertised it. */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        descriptor.isSupported(file) &&
            serverFeature.isSupported(serverCapabilities, handle.client.getServerCapabilities()) &&
            (clientFeature == null || handle.clientCapabilities.contains(clientFeature))

    /** Runs the request against the server and returns its answer. */
    suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<out LanguageServer>) -> R): R {
        // The bridge hands back an untyped value, so the request's result, even a null one,
        // travels as the single element of a list.
        val answer = InvokeServerBridgeCoroutine(handle.session) { listOf(request(this)) }.run() as List<*>
        // Element 0 is exactly what the request returned, so this cast to R holds.
        @Suppress("UNCHECKED_CAST")
        return answer[0] as R
    }
}
