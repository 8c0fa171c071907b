/*
 * Creates a temporary project folder with main.txt (TEXT) and sub/b.txt, starts the stub language
 * server for it through the project's LanguageServerManagerImpl, and records each editor refresh
 * published on the project's message bus. Each test builds one Fixture, works through its helpers
 * and ends it with use, so close stops the servers before the folder is deleted. onEdt runs work
 * on the event thread, and awaitUntil polls for effects that arrive asynchronously.
 */
package dev.ide.lsp

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.impl.LanguageServerManagerImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfiguration as Configuration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.uri.DocumentUri
import example.StubServerDescriptor
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.fail

const val TEXT = "value = 1\nprint(value) # TODO tidy\ncolor #ff8000 and <b>bold</b> FIXME\nXXX remove value\n"

/** A project folder with the stand-in server started for it, as the IDE would have it. */
class Fixture(vararg serverArgs: String, severity: String = "Warning") : AutoCloseable {
    val folder: Path = Files.createTempDirectory("lsp-test").toRealPath()
    val project = Project("test", folder.toString())
    val descriptor = StubServerDescriptor(folder, serverArgs.toList()).also { it.diagnosticSeverity = severity }
    val manager: LanguageServerManagerImpl = project.getService(LanguageServerManagerImpl::class.java)
    /**
     * Whichever thread publishes appends to this list while tests count it, and
     * CopyOnWriteArrayList lets both happen without locking.
     */
    val refreshes = CopyOnWriteArrayList<Pair<LanguageServerRefreshListener.EditorRefreshReason, DocumentUri?>>()

    init {
        ApplicationManager.getApplication().isUnitTestMode = true
        // Without this, answers queued by an earlier test would be used by this test's dialogs.
        Messages.answers.clear()
        Files.writeString(folder.resolve("main.txt"), TEXT)
        Files.createDirectories(folder.resolve("sub"))
        Files.writeString(folder.resolve("sub/b.txt"), "other TODO\n")
        // Subscribing before start means refreshes caused while the server starts are recorded
        // too.
        project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(configuration: Configuration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) {
                refreshes += reason to uri
            }
        })
        runBlocking { manager.start(listOf(descriptor)).join() }
    }

    /**
     * single throws unless exactly one server configuration exists.
     */
    val configuration: LanguageServerConfiguration<*> get() = manager.findServerConfigurations { true }.single()

    fun file(name: String): VirtualFile = VirtualFileManager.getInstance().findFileByNioPath(folder.resolve(name))!!

    fun open(name: String, file: VirtualFile = file(name)): Editor =
        onEdt { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)!! }

    /**
     * virtualFile is always main.txt, whatever the editor is, and any other key gives null.
     */
    fun dataContext(editor: Editor) = DataContext { mapOf("project" to project, "editor" to editor, "virtualFile" to file("main.txt"))[it] }

    fun type(editor: Editor, action: () -> Unit) = runBlocking { writeCommandAction(project, "Typing", action) }

    override fun close() {
        runBlocking { manager.stop() }
        folder.toFile().deleteRecursively()
    }
}

/**
 * invokeAndWait returns only after the action has run, so result is set by then, and getOrThrow
 * rethrows the action's exception on the calling thread.
 */
fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
}

/**
 * Checks the condition every 50 ms for up to 15 s and fails the test with the given text once the
 * deadline has passed.
 */
fun awaitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        Thread.sleep(50)
    }
}
