/*
 * Forwards file-system events to the language server as workspace/didChangeWatchedFiles
 * notifications, filtered by watchers the server registered at run time. registered decodes a
 * registration's options and hands them to the registrar, and sendChange appends watchers to the
 * shared list that after reads. after runs once the platform has applied a batch of file events.
 * It maps each create, content change or delete to an LSP change type, keeps the events that some
 * watcher matches by kind and glob, and sends all kept events in one notification.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.google.gson.JsonElement
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import dev.ide.lsp.impl.LanguageServerSession
import dev.ide.lsp.impl.ServerHandle
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Sends the file events that match the watchers of the server's registrations (workspace/didChangeWatchedFiles);
 * none once the server unregistered them all.
 */
internal class SendDidChangeWatchedFilesChangeApplier(private val handle: ServerHandle<*>) : BulkFileListener {
    /**
     * Each addition assigns a new list instead of changing the old one, so after can iterate
     * whichever list it read while sendChange runs elsewhere; in this class the list only grows.
     */
    @Volatile private var watchers: List<FileSystemWatcher> = emptyList()

    /**
     * Reads the handle on each call, so it follows the handle's current session.
     */
    fun session(): LanguageServerSession = handle.session

    /** Runs the registrar when the server registers its watchers. */
    suspend fun registered(configuration: LanguageServerConfiguration<*>, registration: Registration) {
        // Registrations for any other method are ignored.
        if (registration.method != METHOD) return
        val options = MessageJsonHandler(emptyMap()).gson
            .fromJson(registration.registerOptions as JsonElement, DidChangeWatchedFilesRegistrationOptions::class.java)
        WatchedFilesRegistrar(this, configuration, options)(handle.scope)
    }

    override fun after(events: List<VFileEvent>) {
        // Watchers are never removed from the list, so this check is what stops notifications once
        // every registration for the method is gone.
        if (handle.client.getServerCapabilities().registrations(METHOD).isEmpty()) return
        val changes = events.mapNotNull { event ->
            val type = when (event) {
                is VFileCreateEvent -> FileChangeType.Created
                is VFileContentChangeEvent -> FileChangeType.Changed
                is VFileDeleteEvent -> FileChangeType.Deleted
            }
            if (watchers.any { matches(it, type, event.file.toNioPath()) }) FileEvent(DocumentUri.of(event.file).toString(), type) else null
        }
        if (changes.isEmpty()) return
        handle.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            session().server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(changes))
        }
    }

    private fun matches(watcher: FileSystemWatcher, type: FileChangeType, path: Path): Boolean {
        // The watch kind is a bit set (create 1, change 2, delete 4, all 7 when absent), and
        // FileChangeType values 1, 2, 3 map to bits 1, 2, 4: a Deleted event against kind 3 gives
        // 3 and 4 = 0, so it doesn't match.
        if ((watcher.kind ?: 7) and (1 shl (type.value - 1)) == 0) return false
        val pattern = watcher.globPattern
        if (pattern.isLeft) return glob(pattern.left, path)
        // A relative pattern's base is either a workspace folder or a URI string; the path must
        // lie under it and is matched relative to it, so base /w with *.md tests /w/a.md as a.md.
        val base = Path.of(URI(pattern.right.baseUri.map({ it.uri }, { it })))
        return path.startsWith(base) && glob(pattern.right.pattern, base.relativize(path))
    }

    /** Glob patterns as the protocol means them: a double star matches no folder as well. */
    private fun glob(pattern: String, path: Path): Boolean {
        val fileSystem = FileSystems.getDefault()
        return fileSystem.getPathMatcher("glob:$pattern").matches(path) ||
            Regex("\\*\\*/").findAll(pattern).any { glob(pattern.removeRange(it.range), path) }
    }

    companion object {
        private const val METHOD = "workspace/didChangeWatchedFiles"

        /** Adds the registered watchers to the applier's and tells the server, with an empty change, that watching started. */
        suspend fun sendChange(
            applier: SendDidChangeWatchedFilesChangeApplier,
            configuration: LanguageServerConfiguration<*>,
            session: LanguageServerSession,
            watchers: List<FileSystemWatcher>,
        ) {
            applier.watchers += watchers
            configuration.descriptor.serverSupport.getLogger().debug("Watching ${watchers.size} file patterns")
            WatchedFilesNotifier()(session.server)
        }
    }
}
