// The example: plays the IDE for a project folder and one file of it, with the stand-in server.
// Usage: Example <folder> <file> [step ...]; see the README for the steps.
package example

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.documentColor.LanguageServerDocumentColors
import dev.ide.lsp.features.documentHighlight.LanguageServerHighlightUsagesHandler
import dev.ide.lsp.impl.LanguageServerManagerImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.ClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.diagnostics.ExternalLanguageServerDiagnosticsAnnotator
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path
import kotlin.system.exitProcess

/** Describes the stand-in server: started from this program's class path, serving the files of the project's folder. */
class StubServerDescriptor(private val folder: Path, private val serverArgs: List<String> = emptyList()) :
    LanguageServerDescriptor<LanguageServer>("stub", LanguageServer::class.java) {
    /**
     * getConfigurationValue reads this on every call, so assigning it changes what that method
     * returns from then on.
     */
    var diagnosticSeverity = "Warning"

    /**
     * Runs the current process's Java executable, or "java" from the PATH when that is unknown,
     * with this program's own class path. The server's main class must therefore be on that path.
     * serverArgs follow the class name.
     */
    override fun createCommandLine(project: Project) =
        listOf(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"), "stub.server.StubLanguageServerKt") + serverArgs

    /**
     * Only regular files under the folder are served. With folder /p, /p/a.txt is supported, while
     * /q/a.txt, the directory /p/sub and /p2/a.txt are not; startsWith compares whole name
     * elements.
     */
    override fun isSupported(file: VirtualFile) = !file.isDirectory && file.toNioPath().startsWith(folder)

    override val clientConfiguration = object : ClientConfiguration() {
        // Only that one section is answered; every other item gets null.
        override fun getConfigurationValue(item: ConfigurationItem) = if (item.section == "stub.diagnosticSeverity") diagnosticSeverity else null
    }
}

/**
 * Runs the action on the event dispatch thread and blocks the caller until it finishes, so steps
 * stay in order with work done there.
 */
private fun onEdt(action: () -> Unit) = ApplicationManager.getApplication().invokeAndWait(action)

/**
 * The folder becomes the project, and its servers are started and initialized before the file is
 * opened. The steps then run in order, 300 ms apart. Any exception, including a missing step
 * argument, stops the run and is printed, and the exit code becomes 1.
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "Usage: Example <folder> <file> [step ...]" }
    // Made absolute and normalized so that isSupported's startsWith test and relativize compare
    // like paths; "." and "./x/.." both become the working directory.
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val project = Project(folder.fileName.toString(), folder.toString())
    // Prints every editor refresh a server asks for, showing "all" when the request names no
    // document.
    project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
        override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) =
            println("[refresh] $reason ${uri ?: "all"}")
    })
    val manager = project.getService(LanguageServerManagerImpl::class.java)
    // join waits for the start job, which start documents as ending when the servers are
    // initialized, so printServer sees their configurations.
    runBlocking { manager.start(listOf(StubServerDescriptor(folder))).join() }
    printServer(project)
    // The file name is resolved against the folder; an unknown file stops the program before any
    // step runs.
    val file = VirtualFileManager.getInstance().findFileByNioPath(folder.resolve(args[1])) ?: error("No file ${args[1]}")
    lateinit var editor: Editor
    // lateinit lets the lambda hand out the editor; it is set before onEdt returns, because
    // invokeAndWait blocks until then.
    onEdt { editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)!! }
    val document = editor.document
    // Holds the quick fixes found by the latest diagnostics step; the fix step indexes into it, so
    // a diagnostics step must come first.
    var fixes = emptyList<IntentionAction>()
    Thread.sleep(1000)

    // Steps and their arguments share one iterator, and each step takes its own arguments with
    // next(). For example, "type 5 abc save" types "abc" at offset 5 and then saves. A missing
    // argument throws NoSuchElementException, which ends the run as a failure.
    val steps = args.drop(2).iterator()
    val failure = runCatching {
        while (steps.hasNext()) {
            val step = steps.next()
            println("== $step")
            when (step) {
                "type" -> {
                    // The offset counts characters of the document, not a line and column.
                    val offset = steps.next().toInt()
                    val text = steps.next()
                    // The insert runs as a write command, so it holds write access and undoes as
                    // one edit.
                    runBlocking { writeCommandAction(project, "Typing") { document.insertString(offset, text) } }
                }
                "save" -> onEdt { FileDocumentManager.getInstance().saveDocument(document) }
                "close" -> onEdt { FileEditorManager.getInstance(project).closeFile(file) }
                "text" -> println(document.text)
                "rename" -> {
                    // The rename acts on the symbol at the caret, so the caret is moved first.
                    editor.caretModel.moveToOffset(steps.next().toInt())
                    val newName = steps.next()
                    // The name is queued before the rename runs; the removal after it drops the
                    // name again if it was not taken.
                    Messages.answers += newName
                    // The context answers only these three keys by their string names; any other
                    // key gives null.
                    val context = DataContext { mapOf("project" to project, "editor" to editor, "virtualFile" to file)[it] }
                    onEdt { LanguageServerChoosingRenamer(context).performRename() }
                    Messages.answers.remove(newName) // left when nothing could be renamed, so no later dialog takes it
                    println(document.text)
                }
                "highlight" -> {
                    editor.caretModel.moveToOffset(steps.next().toInt())
                    val handler = LanguageServerHighlightUsagesHandler(editor, file)
                    handler.computeUsages()
                    println("read:  " + handler.readUsages.joinToString { "$it '${document.getText(it)}'" })
                    println("write: " + handler.writeUsages.joinToString { "$it '${document.getText(it)}'" })
                }
                "colors" -> runBlocking { LanguageServerDocumentColors.collectColors(project, file) }.forEach { (range, color) ->
                    println("$range '${document.getText(range)}' rgb(${color.red}, ${color.green}, ${color.blue})")
                }
                "diagnostics" -> {
                    val annotator = ExternalLanguageServerDiagnosticsAnnotator()
                    val psiFile = PsiFile(project, file)
                    val holder = AnnotationHolder()
                    // The annotator's three phases run in order on this thread. A null from
                    // collectInformation or doAnnotate skips the rest, which leaves no annotations
                    // and an empty fix list.
                    annotator.collectInformation(psiFile, editor, false)?.let { annotator.doAnnotate(it) }?.let { annotator.apply(psiFile, it, holder) }
                    // Fixes are numbered by annotation and then by each annotation's fix order,
                    // the same order as printed below, so "fix 2" picks the third fix printed.
                    fixes = holder.annotations.flatMap { it.fixes }
                    var index = 0
                    for (annotation in holder.annotations) {
                        println("${annotation.severity} ${annotation.range} ${annotation.message}")
                        annotation.fixes.forEach { println("  fix ${index++}: ${it.getText()}") }
                    }
                }
                "fix" -> {
                    // An index outside the last diagnostics list throws and ends the run.
                    val fix = fixes[steps.next().toInt()]
                    onEdt { fix.invoke(project, editor, PsiFile(project, file)) }
                    // The pause before printing is fixed; the text shows whatever edits were
                    // applied by then.
                    Thread.sleep(500)
                    println(document.text)
                }
                "workspace-diagnostics" -> runBlocking {
                    val service = LanguageServerDiagnosticService.getInstance(project)
                    // Pulls workspace diagnostics from every configured server, then prints what
                    // the service holds for each file of the folder.
                    LanguageServerManager.getInstance(project).findServerConfigurations { true }.forEach { service.pullWorkspaceDiagnostics(it) }
                    // Paths containing "/." are skipped, which covers dot files and everything
                    // under dot folders. Each line shows the path relative to the folder and the
                    // zero-based line and character where the diagnostic starts.
                    folder.toFile().walk().filter { it.isFile && !it.path.contains("/.") }.forEach { path ->
                        val each = VirtualFileManager.getInstance().findFileByNioPath(path.toPath())!!
                        service.diagnostics(each).values.flatten().forEach { println("${folder.relativize(path.toPath())} ${it.range.start.line}:${it.range.start.character} ${it.message}") }
                    }
                }
                "create" -> onEdt { VirtualFileManager.getInstance().findFileByNioPath(folder)!!.createChildData(null, steps.next()) }
                "change" -> {
                    val changed = VirtualFileManager.getInstance().findFileByNioPath(folder.resolve(steps.next()))!!
                    val text = steps.next()
                    // Replaces the whole content with the text's UTF-8 bytes.
                    onEdt { changed.setBinaryContent(text.toByteArray()) }
                }
                "delete" -> onEdt { VirtualFileManager.getInstance().findFileByNioPath(folder.resolve(steps.next()))!!.delete(null) }
                "answer" -> Messages.answers += steps.next()
                "cancel" -> ProgressManager.getInstance().indicators.forEach { it.cancel() }
                "sleep" -> Thread.sleep(steps.next().toLong())
                "restart" -> {
                    // The job ends when every server has a new initialized connection; printServer
                    // then shows the new capabilities.
                    runBlocking { manager.restart().join() }
                    printServer(project)
                }
                else -> error("Unknown step $step")
            }
            // Every step, the last included, is followed by a 300 ms pause.
            Thread.sleep(300)
        }
    }.exceptionOrNull()
    failure?.printStackTrace()
    // The servers are stopped on success and on failure alike, before the process exits with 0
    // when every step ran and 1 otherwise.
    runBlocking { manager.stop() }
    exitProcess(if (failure == null) 0 else 1)
}

/**
 * For each configured server, prints its name and version, position encoding and sync settings. It
 * also lists which of nine features isSupported accepts, given the initialize capabilities and the
 * client's capability store.
 */
private fun printServer(project: Project) {
    for (configuration in LanguageServerManager.getInstance(project).findServerConfigurations { true }) {
        val capabilities = configuration.serverCapabilities
        val store = configuration.handle.client.getServerCapabilities()
        val features = mapOf(
            "rename" to ServerFeatures.TextDocument.rename, "prepareRename" to ServerFeatures.TextDocument.prepareRename,
            "linkedEditingRange" to ServerFeatures.TextDocument.linkedEditingRange, "documentHighlight" to ServerFeatures.TextDocument.documentHighlight,
            "documentColor" to ServerFeatures.TextDocument.documentColor, "codeAction" to ServerFeatures.TextDocument.codeAction,
            "codeActionResolve" to ServerFeatures.TextDocument.codeActionResolve, "diagnostic" to ServerFeatures.TextDocument.diagnostic,
            "workspaceDiagnostic" to ServerFeatures.Workspace.diagnostic,
        ).filterValues { it.isSupported(capabilities, store) }.keys
        println("server: ${configuration.getServerInfo()?.name} ${configuration.getServerInfo()?.version}")
        println("position encoding: ${configuration.positionEncoding.id}")
        val sync = capabilities.textDocumentSync
        // textDocumentSync is either a bare sync kind or options. For options, the change kind is
        // printed along with whether saves include the text, which is null when save is absent or
        // given as a plain boolean.
        println("text document sync: ${if (sync.isLeft) sync.left else "${sync.right.change}, save with text: ${sync.right.save?.right?.includeText}"}")
        println("supports: ${features.joinToString()}")
    }
}
