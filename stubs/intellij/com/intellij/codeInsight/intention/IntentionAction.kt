// Stand-in for the IntelliJ Platform's intention action (a quick fix the user can choose). Not the real platform.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
    fun getText(): String
    fun invoke(project: Project, editor: Editor, file: PsiFile)
}
