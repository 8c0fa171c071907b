// Stand-in for the IntelliJ Platform's virtual file system: real files on disk with file:// URLs;
// writes, creations and deletions are published on VirtualFileManager.VFS_CHANGES. Not the real platform.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

class VirtualFile internal constructor(private val file: Path) {
    val path: String get() = file.toString()
    val name: String get() = file.fileName?.toString() ?: path
    val url: String get() = "file://$path"
    val isDirectory: Boolean get() = Files.isDirectory(file)
    val isValid: Boolean get() = Files.exists(file)

    fun toNioPath(): Path = file
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

    /**
     * Writes to disk without the write-action check the platform makes.
     */
    fun setBinaryContent(content: ByteArray) {
        Files.write(file, content)
        publish(VFileContentChangeEvent(this))
    }

    fun createChildData(requestor: Any?, name: String): VirtualFile =
        VirtualFile(Files.createFile(file.resolve(name))).also { publish(VFileCreateEvent(it)) }

    fun delete(requestor: Any?) {
        file.toFile().deleteRecursively()
        publish(VFileDeleteEvent(this))
    }

    /**
     * Reported as a delete followed by a create, where the platform sends one move event.
     */
    fun move(requestor: Any?, newParent: VirtualFile, newName: String = name): VirtualFile {
        val target = VirtualFile(Files.move(file, newParent.file.resolve(newName)))
        publish(VFileDeleteEvent(this))
        publish(VFileCreateEvent(target))
        return target
    }

    /**
     * Only after-events are sent, synchronously, while the platform also calls before() on its
     * listeners.
     */
    private fun publish(event: VFileEvent) =
        ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(listOf(event))

    override fun equals(other: Any?) = other is VirtualFile && other.file == file
    override fun hashCode() = file.hashCode()
    override fun toString() = url
}

class VirtualFileManager private constructor() {
    fun findFileByUrl(url: String): VirtualFile? =
        if (url.startsWith("file:")) findFileByNioPath(Path.of(URI(url.replaceFirst(Regex("^file:/*"), "file:///")))) else null

    fun findFileByNioPath(path: Path): VirtualFile? = if (Files.exists(path)) VirtualFile(path.toAbsolutePath().normalize()) else null

    companion object {
        @JvmField val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)
        private val instance = VirtualFileManager()
        @JvmStatic fun getInstance() = instance
    }
}
