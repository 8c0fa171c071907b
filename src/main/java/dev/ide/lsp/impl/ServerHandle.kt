/*
 * Bundles one running server process with its proxy, client, scope and message reader. It owns the
 * subscription that forwards file system changes to watchedFiles. stop undoes it all in order:
 * unsubscribe, reset the client's progress, and ask a live server to shut down and exit. It then
 * cancels the reader, destroys the process and cancels the scope.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

/** One connection to a started server process. */
class ServerHandle<T : LanguageServer>(
    val languageServer: T,
    val client: IdeLanguageClientImpl,
    val clientCapabilities: ClientCapabilities,
    val scope: CoroutineScope,
    private val process: Process,
    private val listening: Future<Void>,
) {
    /**
     * Sessions are keyed by token, which the protocol allows to be a string or an integer.
     */
    val sessions = ConcurrentHashMap<Either<String, Int>, LanguageServerSession>()
    val server = IdeLanguageServerImpl(languageServer, scope)
    val session get() = server.session
    internal val watchedFiles = SendDidChangeWatchedFilesChangeApplier(this)
    private val vfsConnection = ApplicationManager.getApplication().messageBus.connect()
        .also { it.subscribe(VirtualFileManager.VFS_CHANGES, watchedFiles) }

    val isAlive: Boolean get() = process.isAlive

    suspend fun stop() {
        vfsConnection.disconnect()
        client.resetProgress()
        if (process.isAlive) {
            // Waits at most 2000 ms for the shutdown answer; a failed or late answer becomes null,
            // and exit is sent either way.
            withTimeoutOrNull(2000) { languageServer.shutdown().exceptionally { null }.await() }
            languageServer.exit()
        }
        // The reader and the process are ended whether or not the server was alive or obeyed exit.
        listening.cancel(true)
        process.destroy()
        scope.cancel()
    }
}
