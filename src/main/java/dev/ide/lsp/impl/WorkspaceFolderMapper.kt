/*
 * Turns a folder into a protocol workspace folder carrying its document URI and its name.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder

object WorkspaceFolderMapper {
    @JvmStatic
    fun toWorkspaceFolder(folder: VirtualFile) = WorkspaceFolder(DocumentUri.of(folder).toString(), folder.name)
}
