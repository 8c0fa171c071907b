package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.UUID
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
    val sessions = ConcurrentHashMap<Either<String, Int>, LanguageServerSession>()
    val server = IdeLanguageServerImpl(languageServer, scope)
    val session get() = server.session
    internal val watchedFiles = SendDidChangeWatchedFilesChangeApplier(this)
    private val vfsConnection = ApplicationManager.getApplication().messageBus.connect()
        .also { it.subscribe(VirtualFileManager.VFS_CHANGES, watchedFiles) }

    val isAlive: Boolean get() = process.isAlive

    /**
     * Sends a request with a partial result token: a session registered by that token passes the partial
     * results to [onPartialResult] while the request runs.
     */
    internal suspend fun <R> requestWithPartialResults(
        params: PartialResultParams,
        onPartialResult: suspend (JsonArray) -> Unit,
        request: suspend (PartialResultParams) -> R,
    ): R {
        val token = Either.forLeft<String, Int>(UUID.randomUUID().toString())
        params.partialResultToken = token
        val channel = Channel<JsonArray>(Channel.UNLIMITED)
        sessions[token] = LanguageServerSession(server, CoroutineScope(Dispatchers.Unconfined), channel)
        try {
            var result: R? = null
            coroutineScope {
                launch(block = PartialResultLambda({ result = request(it); channel.close() }, params, channel))
                for (delta in channel) onPartialResult(delta)
            }
            @Suppress("UNCHECKED_CAST")
            return result as R
        } finally {
            sessions.remove(token)
        }
    }

    suspend fun stop() {
        vfsConnection.disconnect()
        client.resetProgress()
        if (process.isAlive) {
            withTimeoutOrNull(2000) { languageServer.shutdown().await() }
            languageServer.exit()
        }
        listening.cancel(true)
        process.destroy()
        scope.cancel()
    }
}
