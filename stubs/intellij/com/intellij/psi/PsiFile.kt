// Stand-in for the IntelliJ Platform's PSI file and document commits. Not the real platform.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Holds only the project and file, with no text or tree.
 */
class PsiFile(val project: Project, val virtualFile: VirtualFile)

class PsiDocumentManager(private val project: Project) {
    /** Documents and PSI are the same here, so there is nothing to commit. */
    fun commitAllDocuments() {}

    companion object {
        @JvmStatic fun getInstance(project: Project) = project.getService(PsiDocumentManager::class.java)
    }
}
