// Stand-in for the IntelliJ Platform's document and editor: real text with lines, offsets, edits,
// a read-only flag, change listeners and a caret. Edits need write access, as in the IDE. Not the real platform.
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CopyOnWriteArrayList

class Document(text: CharSequence) {
    @Volatile private var content = text.toString()
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    var isWritable = true

    val text: String get() = content
    val charsSequence: CharSequence get() = content
    val textLength: Int get() = content.length
    val lineCount: Int get() = content.count { it == '\n' } + 1

    fun getText(range: TextRange) = content.substring(range.startOffset, range.endOffset)
    fun getLineNumber(offset: Int): Int = (0 until offset).count { content[it] == '\n' }
    /**
     * For a line past the last one, this stub wraps back to the start of the text and returns some
     * offset, where the platform's document throws IndexOutOfBoundsException.
     */
    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = content.indexOf('\n', offset) + 1 }
        return offset
    }
    fun getLineEndOffset(line: Int): Int = content.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) content.length else it }

    fun setReadOnly(readOnly: Boolean) { isWritable = !readOnly }
    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        check(ApplicationManager.getApplication().isWriteAccessAllowed) { "Write access is allowed inside write-action only" }
        if (!isWritable) throw ReadOnlyModificationException(this, "The document is read-only")
        val old = content.substring(startOffset, endOffset)
        content = content.substring(0, startOffset) + s + content.substring(endOffset)
        val event = DocumentEvent(this, startOffset, old, s.toString())
        listeners.forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener) { listeners += listener }
}

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

class CaretModel {
    var offset = 0
    fun moveToOffset(offset: Int) { this.offset = offset }
}

class Editor(val document: Document, val project: Project?) {
    val caretModel = CaretModel()
}
