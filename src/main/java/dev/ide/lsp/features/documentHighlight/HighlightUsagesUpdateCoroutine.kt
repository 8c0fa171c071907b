package dev.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the caret offset in a read action, then highlights the usages at that offset
 * for the given configurations.
 */
internal class HighlightUsagesUpdateCoroutine(
  private val handler: LanguageServerHighlightUsagesHandler,
  private val project: Project,
  private val file: VirtualFile,
  private val configurations: Collection<LanguageServerConfiguration<*>>
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    val document = handler.editor.document

    val offset = readAction {
      handler.editor.caretModel.offset
    }

    handler.lsHighlightUsages(
      scope = scope,
      project = project,
      file = file,
      document = document,
      offset = offset,
      configurations = configurations
    )
  }
}
