package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** How a position's character counts: in UTF-8 bytes, UTF-16 code units or code points, as the server chose. */
enum class PositionEncoding(val id: String) {
    UTF8("utf-8"), UTF16("utf-16"), UTF32("utf-32");

    private fun units(codePoint: Int): Int = when (this) {
        // UTF-8 byte count of a code point: U+00E9 takes 2, U+20AC takes 3, and U+1F600 takes 4.
        UTF8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
        // A code point above U+FFFF is a surrogate pair and counts as 2.
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    /** The length of the text in this encoding's units. */
    fun length(text: CharSequence): Int = text.codePoints().map(::units).sum()

    fun toPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        // For a line "aé😀b" and the offset after the emoji, the character is 7 in UTF-8, 4 in
        // UTF-16 and 3 in UTF-32.
        return Position(line, length(document.charsSequence.subSequence(document.getLineStartOffset(line), offset)))
    }

    /** The offset of the position; past the end of its line it is the line's end, past the last line the text's end. */
    fun toOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val end = document.getLineEndOffset(position.line)
        var index = document.getLineStartOffset(position.line)
        var character = 0
        while (index < end) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            // A character that falls inside a code point gives the code point's start. In "a😀",
            // UTF-16 character 2 gives offset 1.
            if (character > position.character) break
            index += Character.charCount(codePoint)
        }
        return index
    }

    companion object {
        /** The encoding that the server chose; UTF-16 when it chose none. */
        @JvmStatic
        fun of(id: String?): PositionEncoding = entries.firstOrNull { it.id == id } ?: UTF16
    }
}

fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range): TextRange =
    TextRange(encoding.toOffset(document, range.start), encoding.toOffset(document, range.end))
