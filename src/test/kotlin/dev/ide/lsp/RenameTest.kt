/*
 * Drives LanguageServerChoosingRenamer on main.txt through the fixture's data context. The new
 * name is either typed as a queued dialog answer or passed in directly. The tests check the
 * resulting text, and also the error notifications and dialogs when a rename cannot be done.
 */
package dev.ide.lsp

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RenameTest {
    private fun Fixture.renamerAt(offset: Int) = open("main.txt").let { editor ->
        editor.caretModel.moveToOffset(offset)
        editor to LanguageServerChoosingRenamer(dataContext(editor))
    }

    @Test
    fun `a tag pair is renamed through its linked ranges with the typed name`() = Fixture().use {
        // Offset 54 is the b inside <b>, so the rename must change the closing tag as well.
        val (editor, renamer) = it.renamerAt(TEXT.indexOf("<b>") + 1)
        // This queued answer is used as the name typed into the dialog.
        Messages.answers += "strong"
        onEdt { renamer.performRename() }
        assertTrue("<strong>bold</strong>" in editor.document.text)
    }

    @Test
    fun `a word is renamed everywhere after prepareRename, with the typed name`() = Fixture().use {
        val (editor, renamer) = it.renamerAt(2)
        Messages.answers += "amount"
        onEdt { renamer.performRename() }
        assertEquals(TEXT.replace("value", "amount"), editor.document.text)
    }

    @Test
    fun `performRename with a new name applies the server's edit`() = Fixture().use {
        val (editor, renamer) = it.renamerAt(2)
        onEdt { renamer.performRename("amount") }
        assertEquals(TEXT.replace("value", "amount"), editor.document.text)
    }

    @Test
    fun `a read-only document and a server error become the rename error notification`() = Fixture().use {
        val (editor, renamer) = it.renamerAt(2)
        editor.document.setReadOnly(true)
        val shown = Notification.shown.size
        onEdt { renamer.performRename("amount") }
        assertEquals(TEXT, editor.document.text)
        editor.document.setReadOnly(false)
        editor.caretModel.moveToOffset(TEXT.indexOf("TODO"))
        onEdt { renamer.performRename("DONE") }
        val notifications = Notification.shown.drop(shown).filter { n -> n.groupId.endsWith("RenameError") }
        assertEquals(2, notifications.size)
        assertTrue(notifications.all { n -> n.type == NotificationType.ERROR })
        assertTrue("-32600" in notifications[1].content)
    }

    @Test
    fun `the user is told when nothing can be renamed or the server refuses`() = Fixture().use {
        val (editor, renamer) = it.renamerAt(TEXT.indexOf("#"))
        val shown = Messages.shown.size
        onEdt { renamer.performRename() }
        editor.caretModel.moveToOffset(TEXT.indexOf("TODO"))
        onEdt { renamer.performRename() }
        val dialogs = Messages.shown.drop(shown)
        assertEquals(2, dialogs.size)
        assertTrue("-32600" in dialogs[1] && "-32600" !in dialogs[0])
        assertEquals(TEXT, editor.document.text)
    }
}
