package dev.ide.lsp.impl

import com.google.gson.JsonArray
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

/**
 * Work with one server: requests go through its [server]; a session registered for a partial result token
 * passes the `$/progress` partial results to [partialResults] and closes it when they are complete.
 */
class LanguageServerSession(
    val server: SuspendingIdeLanguageServer,
    val scope: CoroutineScope,
    private val partialResults: SendChannel<JsonArray>? = null,
) {
    /**
     * Without a channel the delta is dropped; with one, send suspends while the channel cannot
     * take it.
     */
    suspend fun report(delta: JsonArray) {
        partialResults?.send(delta)
    }

    /**
     * Does nothing without a channel.
     */
    fun complete() {
        partialResults?.close()
    }
}
