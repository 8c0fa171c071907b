/*
 * Packs a server list into a coroutine body; running it ignores the scope and passes the list to
 * the manager's handleServers.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

internal class ServerRestartLambda(
    private val manager: LanguageServerManagerImpl,
    private val servers: List<ServerHolder<LanguageServer>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        manager.handleServers(servers)
    }
}
