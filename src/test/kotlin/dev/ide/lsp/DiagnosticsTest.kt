/*
 * Tests that a server's diagnostics reach the editor. The annotator turns them into annotations
 * with severity, range and quick fix, and the fixes change the file. The diagnostic service keeps
 * pushed or pulled diagnostics per file when later reports are unchanged. Tests read the service
 * through diagnostics(file), a map whose single value is the list of diagnostics.
 */
package dev.ide.lsp

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.features.diagnostics.ExternalLanguageServerDiagnosticsAnnotator
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DiagnosticsTest {
    /**
     * Runs the annotator's three phases by hand on an open main.txt: collectInformation, then
     * doAnnotate on its result, then apply into a new holder, which is returned for its
     * annotations.
     */
    private fun Fixture.annotate(): AnnotationHolder {
        val editor = open("main.txt")
        val annotator = ExternalLanguageServerDiagnosticsAnnotator()
        val file = PsiFile(project, file("main.txt"))
        return AnnotationHolder().also { holder -> annotator.apply(file, annotator.doAnnotate(annotator.collectInformation(file, editor, false)!!), holder) }
    }

    @Test
    fun `the annotator shows each diagnostic with its severity, range and quick fix`() = Fixture(severity = "Error").use {
        // the server asks for its severity setting once it has indexed the workspace
        awaitUntil("the configured severity") { it.annotate().annotations.all { a -> a.severity == HighlightSeverity.ERROR } }
        val annotations = it.annotate().annotations
        // One annotation per marker, in text order.
        assertEquals(listOf("TODO marker", "FIXME marker", "XXX marker"), annotations.map { a -> a.message })
        assertEquals(TEXT.indexOf("FIXME"), annotations[1].range.startOffset)
        assertEquals(listOf("Replace TODO with DONE", "Replace FIXME with FIXED", "Remove XXX"), annotations.map { a -> a.fixes.single().getText() })
    }

    @Test
    fun `each kind of fix changes the file as the server says`() = Fixture().use {
        val editor = it.open("main.txt")
        // Each round applies the fix of whichever annotation is first at that point; the expected
        // text needs each fixed marker's annotation gone by the next round.
        repeat(3) { _ -> onEdt { it.annotate().annotations.first().fixes.single().invoke(it.project, editor, PsiFile(it.project, it.file("main.txt"))) } }
        // The XXX removal shows up only after the fix call returns, so the test waits for it.
        awaitUntil("the command's edit") { "XXX" !in editor.document.text }
        assertEquals(TEXT.replace("TODO", "DONE").replace("FIXME", "FIXED").replace("XXX ", ""), editor.document.text)
    }

    @Test
    fun `an unchanged pulled report keeps its diagnostics`() = Fixture().use {
        it.open("main.txt")
        val service = LanguageServerDiagnosticService.getInstance(it.project)
        val file = it.file("main.txt")
        runBlocking { service.pullDiagnostics(file) }
        val pulled = service.diagnostics(file)
        // The second pull's report is unchanged, and the diagnostics must stay those of the first
        // pull.
        runBlocking { service.pullDiagnostics(file) }
        assertEquals(3, pulled.values.single().size)
        assertEquals(pulled, service.diagnostics(file))
    }

    @Test
    fun `without pull support the pushed diagnostics stay`() = Fixture("--no-pull").use {
        it.open("main.txt")
        val service = LanguageServerDiagnosticService.getInstance(it.project)
        val file = it.file("main.txt")
        awaitUntil("pushed diagnostics") { service.diagnostics(file).values.any { d -> d.size == 3 } }
        // A pull under --no-pull must not clear the pushed diagnostics.
        runBlocking { service.pullDiagnostics(file) }
        assertEquals(3, service.diagnostics(file).values.single().size)
    }

    @Test
    fun `a workspace pull reads the diagnostics of files that are not open from the full answer and keeps unchanged ones`() = Fixture().use {
        val service = LanguageServerDiagnosticService.getInstance(it.project)
        // Run twice, so the second pull's unchanged reports must leave both files as the first set
        // them; sub/b.txt is never opened.
        repeat(2) { _ ->
            runBlocking { service.pullWorkspaceDiagnostics(it.configuration) }
            assertEquals(listOf("TODO marker"), service.diagnostics(it.file("sub/b.txt")).values.single().map { d -> d.message })
            assertEquals(3, service.diagnostics(it.file("main.txt")).values.single().size)
        }
    }
}
