/*
 * Keeps, per server and document, the version last sent, starting at 0 when a server begins
 * managing the file and growing by one per change. A file is managed by each server separately,
 * from its open until its close, and every event goes only to the servers that manage the file at
 * that moment. Notifications are launched in the server's scope without waiting, so the editor's
 * thread is not held.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the servers' copies of the open documents in sync: opening a served file manages it and sends its
 * text, changes go as didChange with the next version, saving as didSave, closing as didClose.
 */
internal class DocumentSynchronizer(private val project: Project) :
    FileEditorManagerListener, FileDocumentManagerListener, DocumentListener {
    /**
     * An entry exists only while the server manages the file; the synchronizer's version() reads
     * it.
     */
    private val versions = ConcurrentHashMap<Pair<LanguageServerConfiguration<*>, DocumentUri>, Int>()
    /**
     * Remembers the documents already given this listener, so a document served by several
     * servers, or reopened, gets it only once.
     */
    private val listenedDocuments = ConcurrentHashMap.newKeySet<Document>()

    /**
     * Null when the file is not open for that server.
     */
    fun version(configuration: LanguageServerConfiguration<*>, uri: DocumentUri): Int? = versions[configuration to uri]

    /** Sends the files open in editors to a server that was just started. */
    fun openEditorFiles(configuration: LanguageServerConfiguration<*>) =
        FileEditorManager.getInstance(project).openFiles.filter { configuration.descriptor.isSupported(it) }.forEach { open(configuration, it) }

    /**
     * Every server whose descriptor serves the file gets its own didOpen.
     */
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) =
        LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }.forEach { open(it, file) }

    private fun open(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        // Files without a document are not opened.
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        // manage returns false for a file already managed, so a repeated open sends no second
        // didOpen and keeps the version.
        if (!configuration.handle.client.manage(file)) return
        val uri = DocumentUri.of(file)
        // Version 0 matches the version in the didOpen item below; the first change sends 1.
        versions[configuration to uri] = 0
        // On close the document stays in the set, so reopening does not add the listener twice.
        if (listenedDocuments.add(document)) document.addDocumentListener(this)
        val item = TextDocumentItem(uri.toString(), configuration.descriptor.getLanguageId(file), 0, document.text)
        configuration.handle.server.textDocumentService.didOpen(DidOpenTextDocumentParams(item))
    }

    override fun documentChanged(event: DocumentEvent) {
        // Changes to documents that have no file are ignored.
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        val uri = DocumentUri.of(file)
        for (configuration in managing(uri)) {
            // A server that gave no sync setting gets no didChange.
            val sync = configuration.serverCapabilities.textDocumentSync ?: continue
            // The setting is either a bare kind or an options object that carries the kind; None
            // or a missing kind skips the server.
            val change = when (if (sync.isLeft) sync.left else sync.right.change) {
                TextDocumentSyncKind.Incremental -> TextDocumentContentChangeEvent(changedRange(configuration, event), event.newFragment.toString())
                TextDocumentSyncKind.Full -> TextDocumentContentChangeEvent(event.document.text)
                else -> continue
            }
            // Adds 1 to the version stored at open and returns the new value atomically, e.g. 0
            // becomes 1.
            val version = versions.merge(configuration to uri, 1, Int::plus)!!
            // Each server gets its own version: Incremental sends the replaced range with the new
            // text, Full sends the whole text.
            send(configuration, DidChangeSender(VersionedTextDocumentIdentifier(uri.toString(), version), listOf(change))::invoke)
        }
    }

    /** The replaced range, in the text before the change: the text before the offset did not change. */
    private fun changedRange(configuration: LanguageServerConfiguration<*>, event: DocumentEvent): Range {
        val start = configuration.positionEncoding.toPosition(event.document, event.offset)
        val old = event.oldFragment.toString()
        // Only the old text after its last newline sets the end character, measured in the
        // server's position encoding.
        val characters = configuration.positionEncoding.length(old.substringAfterLast('\n'))
        val lines = old.count { it == '\n' }
        return Range(start, Position(start.line + lines, if (lines == 0) start.character + characters else characters))
    }

    override fun afterDocumentSaved(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        val uri = DocumentUri.of(file)
        for (configuration in managing(uri)) {
            val sync = configuration.serverCapabilities.textDocumentSync
            // Only an options object can ask for save notifications; a bare sync kind sends none.
            val save = if (sync != null && sync.isRight) sync.right.save else null
            // save is a boolean or save options: false or missing skips the server, while true or
            // options send didSave.
            if (save == null || save.isLeft && !save.left) continue
            // The text goes along only when the options set includeText to true.
            val text = if (save.isRight && save.right.includeText == true) document.text else null
            send(configuration, DidSaveSender(DidSaveTextDocumentParams(uri.asIdentifier(), text))::invoke)
        }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        val uri = DocumentUri.of(file)
        for (configuration in managing(uri)) {
            // didClose is launched before the file is unmanaged and its version removed, so from
            // then on managing() no longer returns this server for the file.
            send(configuration, DidCloseSender(uri)::invoke)
            configuration.handle.client.unmanage(uri)
            versions.remove(configuration to uri)
        }
    }

    /**
     * Asks each running configuration whether its client manages the URI.
     */
    private fun managing(uri: DocumentUri) =
        LanguageServerManager.getInstance(project).findServerConfigurations { it.handle.client.isManaged(uri) }

    private fun send(configuration: LanguageServerConfiguration<*>, sender: suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit) {
        // An undispatched start runs the send on the current thread until its first suspension, so
        // it begins at once; the call returns without waiting for it to finish.
        configuration.handle.scope.launch(start = CoroutineStart.UNDISPATCHED) { configuration.sendRequestAsync(sender) }
    }
}
