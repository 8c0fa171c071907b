/*
 * Offers one server command or code action as an IDE intention, titled with its title. invoke
 * hands the intention, project, file and editor to IntentionInvokeLambda under a modal progress.
 * applyIntention only executes a bare command on the server. For a code action it first resolves
 * an action that lacks an edit, then applies the edit, then executes the command.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A server's code action, offered as a quick fix. */
class LanguageServerPlaceholderIntention(
    private val configuration: LanguageServerConfiguration<*>,
    private val action: Either<Command, CodeAction>,
) : IntentionAction {
    /**
     * Command and CodeAction both carry a title, which serves as the intention text and as the
     * progress title.
     */
    override fun getText(): String = action.map({ it.title }, { it.title })

    override fun invoke(project: Project, editor: Editor, file: PsiFile) =
        runWithModalProgressBlocking(project, getText(), IntentionInvokeLambda(this, project, file, editor))

    /** Resolves an action that comes without its edit, applies the edit in one command, then runs its command. */
    suspend fun applyIntention(project: Project, file: PsiFile, editor: Editor) {
        if (action.isLeft) return execute(action.left)
        var codeAction = action.right
        // Resolving happens only when the edit is missing and the server advertises
        // codeActionResolve. Otherwise an action without an edit just runs its command, if it has
        // one.
        if (codeAction.edit == null && configuration.isSupported(file.virtualFile, ServerFeatures.TextDocument.codeActionResolve, null)) {
            val unresolved = codeAction
            // The lambda reads the action through the val unresolved, so the request carries the
            // original action even though codeAction is reassigned with the answer.
            codeAction = configuration.sendRequestAsync { it.textDocumentService.resolveCodeAction(unresolved) }
        }
        // The whole edit is applied in one write command named after the action, so it undoes as
        // one step.
        codeAction.edit?.let { edit ->
            writeCommandAction(project, codeAction.title) { WorkspaceEditApplier.applyEdit(configuration.positionEncoding, edit) }
        }
        // The edit comes before the command, the order the protocol gives when an action has both.
        codeAction.command?.let { execute(it) }
    }

    private suspend fun execute(command: Command) {
        configuration.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
    }
}
