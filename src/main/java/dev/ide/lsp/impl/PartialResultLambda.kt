/*
 * Adapts a suspending block and its stored PartialResultParams into a coroutine body, closing the
 * shared channel whenever the block fails.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

internal class PartialResultLambda(
    private val block: suspend (PartialResultParams) -> Unit,
    private val params: PartialResultParams,
    private val channel: Channel<*>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope is unused, and normal completion leaves the channel open.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block.invoke(params)
        } catch (e: Throwable) {
            // Close the channel so its consumers stop waiting, then propagate the failure
            channel.close()
            throw e
        }
    }
}
