package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.LanguageServerManagerImpl

/** The language servers that run for a project. */
abstract class LanguageServerManager {
    /** The configurations of the connected servers that match the predicate. */
    abstract fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    companion object {
        // Looks up the implementation class as the project service and hands it out under the
        // abstract type.
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManagerImpl::class.java)
    }
}
