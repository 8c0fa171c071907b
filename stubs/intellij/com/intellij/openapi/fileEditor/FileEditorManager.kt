// Stand-in for the IntelliJ Platform's editors and documents of files: opening and closing editors
// (published on FileEditorManagerListener.FILE_EDITOR_MANAGER), one document per file, and saving
// (written to disk, then published on FileDocumentManagerListener.TOPIC). Not the real platform.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField val FILE_EDITOR_MANAGER = Topic("file editor events", FileEditorManagerListener::class.java)
    }
}

class FileEditorManager(private val project: Project) {
    private val editors = ConcurrentHashMap<VirtualFile, Editor>()

    val openFiles: List<VirtualFile> get() = editors.keys.toList()

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
        var opened = false
        val editor = editors.computeIfAbsent(descriptor.file) { opened = true; Editor(document, project) }
        // Moves the caret on every call, to 0 when the descriptor has no offset, even for an
        // editor already open. The platform's OpenFileDescriptor without an offset leaves the
        // caret where it is.
        editor.caretModel.moveToOffset(descriptor.offset)
        if (opened) {
            println("[editor] opened ${descriptor.file.path}")
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, descriptor.file)
        }
        return editor
    }

    fun closeFile(file: VirtualFile) {
        if (editors.remove(file) != null) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    companion object {
        @JvmStatic fun getInstance(project: Project) = project.getService(FileEditorManager::class.java)
    }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int = 0) {
    fun navigate(requestFocus: Boolean) { FileEditorManager.getInstance(project).openTextEditor(this, requestFocus) }
}

interface FileDocumentManagerListener {
    fun afterDocumentSaved(document: Document) {}

    companion object {
        @JvmField val TOPIC = Topic("file document events", FileDocumentManagerListener::class.java)
    }
}

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? = if (file.isDirectory || !file.isValid) null else
        documents.computeIfAbsent(file) { Document(String(it.contentsToByteArray()).replace("\r\n", "\n")) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    /**
     * Writes and publishes on every call, even with nothing unsaved, where the platform skips an
     * unchanged document.
     */
    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        file.setBinaryContent(document.text.toByteArray())
        ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).afterDocumentSaved(document)
    }

    companion object {
        private val instance = FileDocumentManager()
        @JvmStatic fun getInstance() = instance
    }
}
