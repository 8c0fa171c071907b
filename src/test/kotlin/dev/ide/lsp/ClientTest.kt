/*
 * Tests how the IDE language client answers the messages of a running server. Each test builds a
 * Fixture, closes it through use, and mostly takes the client from the fixture's configuration
 * handle. It calls the client's handlers directly, suspending ones under runBlocking, and checks
 * the effect on platform state: document text, files on disk, notifications and dialogs, progress
 * indicators, recorded refreshes and managed documents. Where the server sends something on its
 * own, the test waits for it with awaitUntil first.
 */
package dev.ide.lsp

import com.google.gson.JsonObject
import com.intellij.notification.Notification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.ui.Messages
import dev.ide.lsp.impl.IdeLanguageClientImpl
import dev.ide.lsp.impl.LspClientCapabilities
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ClientTest {
    @Test
    fun `registrations are kept and isSupported follows them`() = Fixture("--no-pull").use {
        val client = it.configuration.handle.client
        val file = it.file("main.txt")
        // Under --no-pull the workspace diagnostic feature starts unsupported, so the checks below
        // see it follow the dynamic registration alone.
        assertFalse(it.configuration.isSupported(file, ServerFeatures.Workspace.diagnostic, null))
        val options = JsonObject().apply { addProperty("workspaceDiagnostics", true) }
        runBlocking { client.registerCapability(RegistrationParams(listOf(Registration("d", "textDocument/diagnostic", options)))) }
        assertTrue(it.configuration.isSupported(file, ServerFeatures.Workspace.diagnostic, null))
        // The unregistration names the same id and method as the registration.
        runBlocking { client.unregisterCapability(UnregistrationParams(listOf(Unregistration("d", "textDocument/diagnostic")))) }
        assertFalse(it.configuration.isSupported(file, ServerFeatures.Workspace.diagnostic, null))
    }

    @Test
    fun `a workspace edit changes documents, inserts at one position in order, and creates, renames and deletes files`() = Fixture().use {
        val document = FileDocumentManager.getInstance().getDocument(it.file("main.txt"))!!
        val uri = { name: String -> it.folder.resolve(name).toUri().toString() }
        val edit = WorkspaceEdit(listOf(
            Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(uri("main.txt"), null), listOf(
                TextEdit(Range(Position(0, 0), Position(0, 5)), "amount"), TextEdit(Range(Position(1, 6), Position(1, 11)), "amount"),
                TextEdit(Range(Position(2, 0), Position(2, 0)), "a"), TextEdit(Range(Position(2, 0), Position(2, 0)), "b")))),
            Either.forRight(CreateFile(uri("new.txt"))),
            Either.forRight(RenameFile(uri("new.txt"), uri("renamed.txt"))),
            Either.forRight(DeleteFile(uri("sub/b.txt"))),
        ))
        val response = runBlocking { it.configuration.handle.client.applyEdit(ApplyWorkspaceEditParams(edit)) }
        assertTrue(response.isApplied)
        assertTrue(document.text.startsWith("amount = 1\nprint(amount) # TODO tidy\nabcolor"))
        assertTrue(Files.exists(it.folder.resolve("renamed.txt")))
        assertFalse(Files.exists(it.folder.resolve("new.txt")) || Files.exists(it.folder.resolve("sub/b.txt")))
    }

    @Test
    fun `without a configuration edits are refused and diagnostics are not published`() = Fixture().use {
        // Built by hand, this client has no server configuration behind it; the test checks that
        // applyEdit answers not applied and publishDiagnostics causes no refresh.
        val client = IdeLanguageClientImpl(it.project, it.descriptor, IntWorkDoneSequence(), LspClientCapabilities.createClientCapabilities())
        // Cleared first so that only refreshes caused by the calls below count.
        it.refreshes.clear()
        runBlocking {
            assertFalse(client.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(emptyMap()))).isApplied)
            client.publishDiagnostics(PublishDiagnosticsParams(it.file("main.txt").url, emptyList()))
        }
        assertTrue(it.refreshes.isEmpty())
    }

    @Test
    fun `messages are shown as their display type says`() = Fixture().use {
        val client = it.configuration.handle.client
        // Waits for the server's own Indexed message, so no message of the server's arrives among
        // the ones checked below.
        awaitUntil("the server's message") { Notification.shown.any { n -> n.groupId.endsWith("ShowMessage") && "Indexed" in n.content } }
        val dialogs = Messages.shown.size
        runBlocking {
            client.showMessage(MessageParams(MessageType.Error, "broken"))
            client.showMessage(MessageParams(MessageType.Log, "quiet"))
        }
        // An Error message becomes a dialog prefixed with the server's name; drop skips the
        // dialogs shown earlier.
        assertEquals(listOf("stub-language-server: broken"), Messages.shown.drop(dialogs))
        // A Log message is not shown as a notification.
        assertFalse(Notification.shown.any { n -> "quiet" in n.content })
    }

    @Test
    fun `a message request returns the chosen action, none in unit-test mode`() = Fixture().use {
        val client = it.configuration.handle.client
        val params = ShowMessageRequestParams(listOf(MessageActionItem("A"), MessageActionItem("B"))).apply { message = "Which?"; type = MessageType.Info }
        // In unit-test mode the request is answered with no choice; once the mode is off, the
        // queued answer stands for the user's pick.
        assertNull(runBlocking { client.showMessageRequest(params) })
        ApplicationManager.getApplication().isUnitTestMode = false
        Messages.answers += "B"
        assertEquals("B", runBlocking { client.showMessageRequest(params) }?.title)
    }

    @Test
    fun `showDocument opens an existing file only`() = Fixture().use {
        val client = it.configuration.handle.client
        // isSuccess is false for a file that doesn't exist, and true for one that does, which is
        // also opened in an editor.
        assertFalse(runBlocking { client.showDocument(ShowDocumentParams(it.folder.resolve("missing.txt").toUri().toString())) }!!.isSuccess)
        assertTrue(runBlocking { client.showDocument(ShowDocumentParams(it.folder.resolve("sub/b.txt").toUri().toString())) }!!.isSuccess)
        assertTrue(it.file("sub/b.txt") in FileEditorManager.getInstance(it.project).openFiles)
    }

    @Test
    fun `folders and settings are answered from the descriptor`() = Fixture(severity = "Error").use {
        val client = it.configuration.handle.client
        // The single workspace folder is the fixture's root, given as the document URI of the
        // empty relative path.
        assertEquals(listOf(DocumentUri.of(it.file("")).toString()), runBlocking { client.workspaceFolders() }.map { f -> f?.uri })
        val items = listOf(ConfigurationItem().apply { section = "stub.diagnosticSeverity" }, ConfigurationItem().apply { section = "other" })
        // Answers follow item order: the section the server asks about yields the fixture's
        // severity, the unknown one null.
        assertEquals(listOf("Error", null), runBlocking { client.configuration(ConfigurationParams(items)) })
    }

    @Test
    fun `work done progress is shown, cancelled and reset`() = Fixture().use {
        val client = it.configuration.handle.client
        val indicators = ProgressManager.getInstance().indicators
        // Wraps a work-done notification as the progress value for the given token.
        fun progress(token: String, value: Any) = client.notifyProgress(ProgressParams(Either.forLeft(token), Either.forLeft(value as org.eclipse.lsp4j.WorkDoneProgressNotification)))
        // Progress for a token that was never created is dropped: no indicator appears.
        progress("never-created", WorkDoneProgressBegin().apply { title = "Ghost" })
        assertFalse(indicators.any { p -> p.title == "Ghost" })

        runBlocking { client.createProgress(WorkDoneProgressCreateParams(Either.forLeft("t1"))) }
        progress("t1", WorkDoneProgressBegin().apply { title = "Work" })
        progress("t1", WorkDoneProgressReport().apply { message = "half"; percentage = 50 })
        val indicator = indicators.single { p -> p.title == "Work" }
        // A 50 percent report becomes a fraction of 0.5, and its message becomes the indicator's
        // text.
        assertEquals("half" to 0.5, indicator.text to indicator.fraction)
        progress("t1", WorkDoneProgressEnd())
        assertFalse(indicator.isRunning)

        runBlocking { client.createProgress(WorkDoneProgressCreateParams(Either.forLeft("t2"))) }
        progress("t2", WorkDoneProgressBegin().apply { title = "Cancelled"; cancellable = true })
        // Handling the token of a cancellable progress removes its indicator without any End.
        client.handleProgressToken(Either.forLeft("t2"))
        assertTrue(indicators.none { p -> p.title == "Cancelled" })
        runBlocking { client.createProgress(WorkDoneProgressCreateParams(Either.forLeft("t4"))) }
        progress("t4", WorkDoneProgressBegin().apply { title = "Not cancellable" })
        // For a progress that isn't cancellable, the indicator is checked only after its End.
        client.handleProgressToken(Either.forLeft("t4"))
        progress("t4", WorkDoneProgressEnd())
        assertTrue(indicators.none { p -> p.title == "Not cancellable" })

        runBlocking { client.createProgress(WorkDoneProgressCreateParams(Either.forLeft("t3"))) }
        progress("t3", WorkDoneProgressBegin().apply { title = "Reset" })
        // Resetting removes indicators still running, here one that got no End.
        client.resetProgress()
        assertTrue(indicators.none { p -> p.title == "Reset" })
    }

    @Test
    fun `refresh requests reach the refresh topic with their reason`() = Fixture().use {
        val client = it.configuration.handle.client
        it.refreshes.clear()
        runBlocking {
            client.refreshSemanticTokens(); client.refreshCodeLenses(); client.refreshInlayHints()
            client.refreshInlayValues(); client.refreshWorkspaceDiagnostics()
        }
        // Reasons are recorded in call order, one per call.
        assertEquals(listOf(EditorRefreshReason.SemanticTokens, EditorRefreshReason.CodeLenses, EditorRefreshReason.InlayHints,
            EditorRefreshReason.InlayValues, EditorRefreshReason.WorkspaceDiagnostics), it.refreshes.map { r -> r.first })
    }

    @Test
    fun `documents are managed until unmanaged`() = Fixture().use {
        val client = it.configuration.handle.client
        val uri = DocumentUri.of(it.file("sub/b.txt"))
        // Unmanaging a document that was never managed returns false.
        assertFalse(client.unmanage(uri))
        assertTrue(client.manage(it.file("sub/b.txt")))
        assertTrue(client.isManaged(uri))
        assertTrue(client.unmanage(uri))
        assertFalse(client.isManaged(uri))
    }
}
