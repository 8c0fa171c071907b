/*
 * Tracks server progress tokens through their life: create registers a token, begin turns it into
 * a running IDE background indicator, report updates it and end stops it. A begin for a token that
 * was never created, or a report or end for one that is not running, is logged and ignored. reset
 * stops every indicator and forgets every token, whatever its state.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the server's work-done progress as the IDE's background progress. A progress that the user cancels
 * is handed to [cancelOnServer].
 */
class ProgressTracker(private val project: Project, private val cancelOnServer: (Either<String, Int>) -> Unit) {
    /**
     * Tokens announced but not yet begun; begin consumes the token, so a second begin for it is
     * rejected.
     */
    private val created = ConcurrentHashMap.newKeySet<Either<String, Int>>()
    private val running = ConcurrentHashMap<Either<String, Int>, ProgressIndicator>()

    fun create(token: Either<String, Int>) {
        created += token
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        if (!created.remove(token)) {
            LOG.warn("Progress $token was not created by the server")
            return
        }
        // The lambda given to startBackgroundProgress calls cancelOnServer with this token.
        val indicator = ProgressManager.getInstance().startBackgroundProgress(project, title, cancellable) { cancelOnServer(token) }
        running[token] = indicator
        update(indicator, message, percentage)
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        // Only a running token is updated; message and percentage each change only when given.
        running[token]?.let { update(it, message, percentage) } ?: LOG.warn("Progress $token is not running")
    }

    fun end(token: Either<String, Int>, message: String?) {
        val indicator = running.remove(token) ?: return LOG.warn("Progress $token is not running")
        message?.let { indicator.text = it }
        indicator.stop()
    }

    /** Cancels the progress as the user asked, which asks the server to cancel its work; it ends when the server ends it. */
    fun cancel(token: Either<String, Int>) {
        // An unknown token is ignored; the indicator stays in running until the server's end
        // removes it.
        running[token]?.cancel()
    }

    fun reset() {
        created.clear()
        running.values.forEach { it.stop() }
        running.clear()
    }

    private fun update(indicator: ProgressIndicator, message: String?, percentage: Int?) {
        // A percentage from 0 to 100 becomes a fraction, so 45 gives 0.45.
        percentage?.let { indicator.fraction = it / 100.0 }
        message?.let { indicator.text = it }
    }

    private companion object {
        val LOG = Logger.getInstance(ProgressTracker::class.java)
    }
}
