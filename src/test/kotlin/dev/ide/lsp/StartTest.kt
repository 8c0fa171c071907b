/*
 * Checks what start produces: the negotiated position encoding, the server info and lookup by id.
 * It also checks that restart gives a new working connection, and that a process which exits makes
 * start fail rather than hang. The last test converts offsets and positions in each encoding on a
 * plain Document, with no server involved.
 */
package dev.ide.lsp

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerId
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class StartTest {
    @Test
    fun `start initializes the server with the client's capabilities and records its answer`() = Fixture("--encoding", "utf-32").use {
        val configuration = it.configuration
        // the server picks its encoding from the ones that the client advertised
        assertEquals(PositionEncoding.UTF32, configuration.positionEncoding)
        assertEquals("stub-language-server", configuration.getServerInfo()?.name)
        // Finding by the id gives the very configuration instance that the manager holds.
        assertSame(configuration, LanguageServerId("stub").find(it.project))
        assertTrue(configuration.isSupported(it.file("main.txt"), ServerFeatures.TextDocument.rename, null))
    }

    @Test
    fun `restart replaces the connection by a new working one`() = Fixture().use {
        it.open("main.txt")
        val old = it.configuration
        runBlocking { it.manager.restart().join() }
        val new = it.configuration
        assertNotSame(old, new)
        assertFalse(old.handle.isAlive)
        val params = DocumentColorParams(DocumentUri.of(it.file("main.txt")).asIdentifier())
        val colors = runBlocking { new.sendRequestAsync { server -> server.textDocumentService.documentColor(params) } }
        assertEquals(1, colors?.size)
    }

    @Test
    fun `a server that exits before it answers fails to start instead of hanging`() = Fixture().use {
        val exiting = object : LanguageServerDescriptor<LanguageServer>("exiting", LanguageServer::class.java) {
            // Runs the current JVM's executable (or java if that is unknown) with -version, a
            // process that prints and exits without answering the protocol.
            override fun createCommandLine(project: Project) = listOf(ProcessHandle.current().info().command().orElse("java"), "-version")
            override fun isSupported(file: VirtualFile) = false
        }
        // withTimeout turns a hang into a failed test after 15 s.
        runBlocking { withTimeout(15_000) { it.manager.start(listOf(exiting)).join() } }
        assertEquals(listOf(LanguageServerId("stub")), it.manager.findServerConfigurations { true }.map { c -> c.id })
    }

    @Test
    fun `positions count bytes, code units or code points on a line with non-ASCII text`() {
        val document = Document("x\naé\uD83D\uDE00b")
        val offsetOfB = 6
        for ((encoding, character) in listOf(PositionEncoding.UTF8 to 7, PositionEncoding.UTF16 to 4, PositionEncoding.UTF32 to 3)) {
            assertEquals(Position(1, character), encoding.toPosition(document, offsetOfB), encoding.id)
            assertEquals(offsetOfB, encoding.toOffset(document, Position(1, character)), encoding.id)
            // A character past the line's end is clamped to that end, which here is the end of the
            // document.
            assertEquals(document.textLength, encoding.toOffset(document, Position(1, 99)), encoding.id)
        }
        assertEquals(document.textLength, PositionEncoding.UTF16.toOffset(document, Position(5, 0)))
        // Giving no encoding means UTF-16, the protocol's default.
        assertEquals(PositionEncoding.UTF16, PositionEncoding.of(null))
    }
}
