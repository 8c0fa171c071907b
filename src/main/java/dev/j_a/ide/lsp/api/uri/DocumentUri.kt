/*
 * Normalizes document URIs so that a file reached through a VirtualFile and the same file named in
 * a server's URI string compare equal, which lets them serve as map keys.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/** A document's URI as the server knows it, in one spelling for files: file:///path, without a trailing slash. */
class DocumentUri private constructor(private val uri: String) {
    fun asIdentifier() = TextDocumentIdentifier(uri)

    override fun equals(other: Any?) = other is DocumentUri && other.uri == uri
    override fun hashCode() = uri.hashCode()
    override fun toString() = uri

    companion object {
        @JvmStatic
        fun of(file: VirtualFile) = DocumentUri(spell(file.toNioPath()))

        @JvmStatic
        fun of(uri: String) = DocumentUri(if (uri.startsWith("file:")) runCatching { spell(Path.of(URI(uri))) }.getOrDefault(uri) else uri)

        private fun spell(path: Path) = path.toAbsolutePath().normalize().toUri().toString().let { if (it.endsWith("/") && it.length > 8) it.dropLast(1) else it }
    }
}
