/*
 * Applies a WorkspaceEdit. When documentChanges is present, its entries are applied in list order,
 * mixing text edits with create, rename and delete operations; otherwise the changes map is
 * applied URI by URI. Text edits change each file's document after converting ranges with the
 * given position encoding. File operations go through the virtual file system. A missing file or
 * document throws, and changes already made stay in place.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.nio.file.Path
import java.net.URI

/** Applies a server's workspace edit to the documents and files; the caller holds write access. */
object WorkspaceEditApplier {
    @JvmStatic
    fun applyEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        val documentChanges = edit.documentChanges
        // documentChanges takes precedence: when both are given, changes is not applied.
        if (documentChanges == null) {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(encoding, uri, edits) }
            return
        }
        for (change in documentChanges) {
            if (change.isLeft) {
                applyTextEdits(encoding, change.left.textDocument.uri, change.left.edits)
                continue
            }
            when (val operation = change.right) {
                is CreateFile -> {
                    // For an existing file, only overwrite set to true changes it, by emptying it;
                    // otherwise the file is left as it is.
                    val existing = find(operation.uri)
                    if (existing == null) {
                        val path = Path.of(URI(operation.uri))
                        findOrFail(path.parent.toUri().toString()).createChildData(this, path.fileName.toString())
                    } else if (operation.options?.overwrite == true) {
                        existing.setBinaryContent(ByteArray(0))
                    }
                }
                is RenameFile -> {
                    val target = Path.of(URI(operation.newUri))
                    // Moving and renaming happen in one call, and the target folder must exist.
                    // For example, /p/a.txt to /p/sub/b.txt moves the file into /p/sub under the
                    // name b.txt.
                    findOrFail(operation.oldUri).move(this, findOrFail(target.parent.toUri().toString()), target.fileName.toString())
                }
                is DeleteFile -> find(operation.uri)?.delete(this)
                    ?: check(operation.options?.ignoreIfNotExists == true) { "No file to delete: ${operation.uri}" }
            }
        }
    }

    /**
     * Every range refers to the text before any edit, so replacing from the highest start offset
     * down keeps lower ranges valid. Example: inserts "a" then "b" at offset 3 are reversed to b,
     * a, and the stable sort keeps that order. b goes in at 3, then a at 3 in front of it, giving
     * "ab".
     */
    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        // The file must be found by its URI and have a document; either miss throws.
        val document = FileDocumentManager.getInstance().getDocument(findOrFail(uri)) ?: error("No document for $uri")
        // Applied from the end; inserts at one position go last first, so their texts stand in the list's order
        edits.asReversed().map { rangeToTextRange(encoding, document, it.range) to it.newText }
            .sortedByDescending { it.first.startOffset }
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    private fun find(uri: String): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(uri)
    private fun findOrFail(uri: String) = find(uri) ?: error("No file for $uri")
}
