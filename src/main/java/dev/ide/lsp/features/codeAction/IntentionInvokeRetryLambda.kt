/*
 * Holds the same four values and makes the same applyIntention call as IntentionInvokeLambda, as a
 * suspending function value taking a coroutine scope.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope

internal class IntentionInvokeRetryLambda(
    private val intention: LanguageServerPlaceholderIntention,
    private val project: Project,
    private val file: PsiFile,
    private val editor: Editor
) : suspend (CoroutineScope) -> Unit {

    /**
     * The coroutine scope passed in is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        intention.applyIntention(project, file, editor)
    }
}
