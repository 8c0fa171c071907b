package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** How the client shows a server's messages and reads the language's text. */
open class ClientCustomization {
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = LanguageSyntaxSupport()
}

open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Dialog, Notification, Suppressed }

    enum class LanguageServerMessageGroupType { ShowMessage, RenameError }

    /** Errors are shown as dialogs, log messages not at all, the others as notifications. */
    open fun getMessageType(params: MessageParams): MessageDisplayType = when (params.type) {
        MessageType.Error -> MessageDisplayType.Dialog
        // Warning, Info and a missing type all fall through to a notification.
        MessageType.Log -> MessageDisplayType.Suppressed
        else -> MessageDisplayType.Notification
    }

    /**
     * Builds a new group on every call, named for example "Language Server ShowMessage".
     */
    open fun getMessageGroup(type: LanguageServerMessageGroupType) = NotificationGroup("Language Server $type")
}

open class LanguageSyntaxSupport {
    /** The identifier at or just before the offset: a run of letters, digits and underscores. */
    open fun findIdentifierRange(document: Document, offset: Int, file: PsiFile?): TextRange? {
        val text = document.charsSequence
        // Checks bounds first, so the scans stop at the document's start and end.
        fun isPart(index: Int) = index in text.indices && (text[index].isLetterOrDigit() || text[index] == '_')
        // Prefers the character at the offset, then the one before it, so a caret just after a
        // word still finds that word; null when neither qualifies.
        var start = if (isPart(offset)) offset else if (isPart(offset - 1)) offset - 1 else return null
        // Example: in "foo_bar baz" at offset 7, the space, start becomes 6 and the range is 0 to
        // 7, end exclusive.
        var end = start
        while (isPart(start - 1)) start--
        while (isPart(end)) end++
        return TextRange(start, end)
    }
}
