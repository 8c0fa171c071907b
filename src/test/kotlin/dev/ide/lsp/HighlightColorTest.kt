/*
 * Checks two editor features against the stub server on main.txt. The first is document highlights
 * at the caret, split into read and write usages. The second is the colours that
 * LanguageServerDocumentColors collects, with their ranges. Both are also checked for empty
 * results on a non-word, on a file no server serves and on a file with no colours.
 */
package dev.ide.lsp

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.features.documentColor.LanguageServerDocumentColors
import dev.ide.lsp.features.documentHighlight.LanguageServerHighlightUsagesHandler
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.awt.Color
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HighlightColorTest {
    /**
     * Runs computeUsages, then copies both usage lists into a pair of reads and writes.
     */
    private fun usages(handler: LanguageServerHighlightUsagesHandler) = handler.apply { computeUsages() }.let { h -> h.readUsages.toList() to h.writeUsages.toList() }

    @Test
    fun `usages at the caret are split into reads and writes`() = Fixture().use {
        val editor = it.open("main.txt")
        editor.caretModel.moveToOffset(TEXT.indexOf("value"))
        val (reads, writes) = usages(LanguageServerHighlightUsagesHandler(editor, it.file("main.txt")))
        // The reads are sorted because usage order is not asserted: reads are at 16 and 82, and
        // the only write is the assignment at 0.
        assertEquals(listOf(TextRange(16, 21), TextRange(82, 87)), reads.sortedBy { r -> r.startOffset })
        assertEquals(listOf(TextRange(0, 5)), writes)
    }

    @Test
    fun `no usages on no word and in a file that no server serves`() = Fixture().use {
        val editor = it.open("main.txt")
        // Offset 23 is on the #, which is not a word.
        editor.caretModel.moveToOffset(TEXT.indexOf("# "))
        assertEquals(emptyList<TextRange>() to emptyList(), usages(LanguageServerHighlightUsagesHandler(editor, it.file("main.txt"))))
        // A temporary file outside the project folder, so no server serves it.
        val outside = Files.createTempFile("outside", ".txt").also { p -> Files.writeString(p, TEXT) }
        val file = VirtualFileManager.getInstance().findFileByNioPath(outside)!!
        val other = it.open("", file).also { e -> e.caretModel.moveToOffset(1) }
        assertEquals(emptyList<TextRange>() to emptyList(), usages(LanguageServerHighlightUsagesHandler(other, file)))
        Files.delete(outside)
    }

    @Test
    fun `the colours of a file come with their ranges`() = Fixture().use {
        it.open("main.txt")
        val colors = runBlocking { LanguageServerDocumentColors.collectColors(it.project, it.file("main.txt")) }
        val start = TEXT.indexOf("#ff8000")
        // #ff8000 at offset 41 gives the range 41 to 48 and the colour 255, 128, 0.
        assertEquals(listOf(TextRange(start, start + 7) to Color(255, 128, 0)), colors)
        assertTrue(runBlocking { LanguageServerDocumentColors.collectColors(it.project, it.file("sub/b.txt")) }.isEmpty())
    }
}
