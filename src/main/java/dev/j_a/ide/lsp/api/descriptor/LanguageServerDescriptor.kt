package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path

/**
 * What a plugin tells about its language server: how to start it, which files it serves, and how the client
 * behaves towards it.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String, val serverInterface: Class<T>) {
    /**
     * Open so that a descriptor can supply its own subclass; otherwise these defaults apply.
     */
    open val serverSupport = ServerSupport(id)
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFolderSupport()
    open val clientConfiguration = ClientConfiguration()

    /** The command line that starts the server, talking LSP over its standard input and output. */
    abstract fun createCommandLine(project: Project): List<String>

    /** True for the files that this server serves. */
    abstract fun isSupported(file: VirtualFile): Boolean

    /**
     * The part after the last dot, so main.rs gives "rs"; a name without a dot gives "plaintext".
     */
    open fun getLanguageId(file: VirtualFile): String = file.name.substringAfterLast('.', "plaintext")
}

open class ServerSupport(serverId: String) {
    /**
     * The category is "#lsp." plus the server id, for id "rust" that is "#lsp.rust".
     */
    private val logger = Logger.getInstance("#lsp.$serverId")
    open fun getLogger(): Logger = logger
}

open class WorkspaceFolderSupport {
    /** The workspace folders of the project: its base folder. */
    open fun findWorkspaceFolders(project: Project): List<VirtualFile> =
        listOfNotNull(project.basePath?.let { VirtualFileManager.getInstance().findFileByNioPath(Path.of(it)) })
}

/**
 * By default every item answers null, so the server gets no value for any setting.
 */
open class ClientConfiguration {
    /** The value of a setting that the server asks for with workspace/configuration; null when there is none. */
    open fun getConfigurationValue(item: ConfigurationItem): Any? = null
}
