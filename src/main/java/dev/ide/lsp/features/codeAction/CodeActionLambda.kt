/*
 * Packages a code-action request as a suspending function value, so any suspending language server
 * wrapper can be handed to it to run the request.
 */
package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class CodeActionLambda(private val params: CodeActionParams) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<Either<Command, CodeAction>> {

    /**
     * Each invocation sends the same stored params and returns the server's commands or code
     * actions as they come back.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<Either<Command, CodeAction>> =
            server.textDocumentService.codeAction(params)
}
