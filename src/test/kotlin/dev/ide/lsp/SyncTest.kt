/*
 * Checks document sync with the stub server: edits arrive as ranges in the server's encoding, and
 * versions count up. It also covers saving, closing and reopening a document, files no server
 * serves, and file watching through workspace/didChangeWatchedFiles registrations. Asynchronous
 * effects are read from the recorded refreshes, the synchronizer's versions and the client's
 * registrations.
 */
package dev.ide.lsp

import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.features.documentHighlight.LanguageServerHighlightUsagesHandler
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SyncTest {
    @Test
    fun `changes reach the server as ranges in its encoding, with versions counting up`() = Fixture("--encoding", "utf-8").use {
        val editor = it.open("main.txt")
        val document = editor.document
        val uri = DocumentUri.of(it.file("main.txt"))
        // The inserted é and emoji take 2 and 4 bytes in UTF-8, so later ranges must count bytes
        // to match the editor's text.
        it.type(editor) { document.insertString(0, "é\uD83D\uDE00 value\n") }
        it.type(editor) { document.deleteString(document.text.indexOf("1\nprint"), document.text.indexOf("print(") + 6) }
        assertEquals(2, it.manager.synchronizer.version(it.configuration, uri))
        editor.caretModel.moveToOffset(document.text.lastIndexOf("value"))
        val handler = LanguageServerHighlightUsagesHandler(editor, it.file("main.txt"))
        handler.computeUsages()
        // The highlights line up only if the server's copy equals the editor's text, so each
        // whole-word value must come back.
        val expected = Regex("\\bvalue\\b").findAll(document.text).map { m -> m.range.first }.toList()
        assertEquals(expected, (handler.readUsages + handler.writeUsages).map { r -> r.startOffset }.sorted())
    }

    @Test
    fun `saving sends the text, closing unmanages the document, and a reopened one sends each change once`() = Fixture().use {
        val editor = it.open("main.txt")
        val file = it.file("main.txt")
        val uri = DocumentUri.of(file)
        // Counts push-diagnostic refreshes for main.txt: one after opening, then one more after
        // saving.
        val pushed = { it.refreshes.count { r -> r.first == EditorRefreshReason.TextDocumentPushDiagnostics && r.second == uri } }
        awaitUntil("diagnostics of the opened file") { pushed() == 1 }
        onEdt { FileDocumentManager.getInstance().saveDocument(editor.document) }
        awaitUntil("diagnostics after saving") { pushed() == 2 }
        onEdt { FileEditorManager.getInstance(it.project).closeFile(file) }
        assertFalse(it.configuration.handle.client.isManaged(uri))
        awaitUntil("diagnostics cleared on close") { LanguageServerDiagnosticService.getInstance(it.project).diagnostics(file).values.all { d -> d.isEmpty() } }
        val reopened = it.open("main.txt")
        it.type(reopened) { reopened.document.insertString(0, "x") }
        // Version 1 after a single insert shows that the count restarted on reopening and that the
        // change was sent once.
        assertEquals(1, it.manager.synchronizer.version(it.configuration, uri))
    }

    @Test
    fun `a file that no server serves is not managed`() = Fixture().use {
        val outside = Files.createTempFile("outside", ".txt")
        val file = VirtualFileManager.getInstance().findFileByNioPath(outside)!!
        it.open("", file)
        assertFalse(it.configuration.handle.client.isManaged(DocumentUri.of(file)))
        Files.delete(outside)
    }

    @Test
    fun `watched file events reach the server until it unregisters its watcher`() = Fixture().use {
        val folder = it.file("")
        val refreshed = { it.refreshes.count { r -> r.first == EditorRefreshReason.WorkspaceDiagnostics } }
        awaitUntil("the watcher's registration") { it.configuration.handle.client.getServerCapabilities().registrations("workspace/didChangeWatchedFiles").isNotEmpty() }
        onEdt { folder.createChildData(null, "new.txt") }
        awaitUntil("refreshes after a created file") { refreshed() == 1 }
        // Leaving out push diagnostics, the refreshes so far must be every EditorRefreshReason
        // except the first, once each, in declaration order.
        assertEquals(EditorRefreshReason.entries.drop(1), it.refreshes.map { r -> r.first }.filter { r -> r != EditorRefreshReason.TextDocumentPushDiagnostics })

        val outside = Files.createTempDirectory("outside")
        // A file created outside the project folder, which must not add to the count.
        onEdt { VirtualFileManager.getInstance().findFileByNioPath(outside)!!.createChildData(null, "elsewhere.txt") }
        // Unit-test mode is turned off and the answer Stop watching is queued before the change
        // and creation below. The test then waits for the watcher registration to be removed.
        ApplicationManager.getApplication().isUnitTestMode = false
        Messages.answers += "Stop watching"
        onEdt { it.file("new.txt").setBinaryContent("changed".toByteArray()) }
        onEdt { folder.createChildData(null, "second.txt") }
        awaitUntil("the watcher's unregistration") { it.configuration.handle.client.getServerCapabilities().registrations("workspace/didChangeWatchedFiles").isEmpty() }
        onEdt { it.file("second.txt").delete(null) }
        Thread.sleep(500)
        outside.toFile().deleteRecursively()
        // The count of 3 is the creation of new.txt, its change and the creation of second.txt.
        // The file elsewhere and the deletion after unregistration add nothing, and the 500 ms
        // sleep gives any late event time to arrive.
        assertEquals(3, refreshed())
    }

    @Test
    fun `the watchers of each registration apply, and a double star in their patterns matches no folder as well`() = Fixture().use {
        val client = it.configuration.handle.client
        val refreshed = { it.refreshes.count { r -> r.first == EditorRefreshReason.WorkspaceDiagnostics } }
        awaitUntil("the server's watcher") { client.getServerCapabilities().registrations("workspace/didChangeWatchedFiles").isNotEmpty() }
        // createDirectories returns the sub folder, so parent is the real path of the outside
        // folder, which is then used as the baseUri.
        val outside = Files.createDirectories(Files.createTempDirectory("outside").toRealPath().resolve("sub")).parent
        val options = JsonParser.parseString("""{"watchers": [{"globPattern": {"baseUri": "${outside.toUri()}", "pattern": "sub/**/*.txt"}}]}""")
        runBlocking { client.registerCapability(RegistrationParams(listOf(Registration("outside", "workspace/didChangeWatchedFiles", options)))) }
        onEdt { VirtualFileManager.getInstance().findFileByNioPath(outside.resolve("sub"))!!.createChildData(null, "c.txt") }
        awaitUntil("the event of the file outside") { refreshed() == 1 }
        outside.toFile().deleteRecursively()
        // d.txt in the project's sub folder is matched by the server's own watcher, so the first
        // registration still applies.
        onEdt { it.file("sub").createChildData(null, "d.txt") }
        awaitUntil("the event of the file in the project") { refreshed() == 2 }
    }
}
