// Stand-in for the IntelliJ Platform's document events. Not the real platform.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence)

interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}
