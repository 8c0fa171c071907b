// Stand-in language server for the example and tests: a small lsp4j server over stdio that works on the text it is sent. Not part of the library.
// Args: --encoding utf-8|utf-16|utf-32, --no-pull
package stub.server

import com.google.gson.*
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.*
import org.eclipse.lsp4j.jsonrpc.messages.*
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode.*
import org.eclipse.lsp4j.DocumentHighlightKind.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.*
import java.net.URI
import java.nio.file.*
import java.util.concurrent.*
import kotlin.system.exitProcess

typealias CF<T> = CompletableFuture<T>

private fun log(s: String) = System.err.println("[stub-server] $s")
private fun <T> done(v: T): CF<T> = CompletableFuture.completedFuture(v)
private fun <T> fail(c: ResponseErrorCode, m: String): CF<T> = CompletableFuture.failedFuture(ResponseErrorException(ResponseError(c, m, null)))
private fun wholeWord(p: String) = Regex("(?<![A-Za-z0-9_])(?:$p)(?![A-Za-z0-9_])")
private val MARKER = wholeWord("TODO|FIXME|XXX")
private val WORD = Regex("[A-Za-z0-9_]+")
private val WRITE = Regex("[ \t]*=(?!=)")
private val COLOR = Regex("#([0-9A-Fa-f]{6})(?![0-9A-Fa-f])")
private val TAG = Regex("<(/?)([A-Za-z][A-Za-z0-9_-]*)(?:[^<>]*[^<>/])?>") // not self-closing
private const val TOKEN = "stub-indexing"
private const val CMD = "stub.removeMarker"
private const val WATCH = "workspace/didChangeWatchedFiles"
private fun str(a: Any?) = (a as? JsonElement)?.asString ?: ""
private fun int(a: Any?) = (a as? JsonElement)?.asInt ?: -1
private fun pathOf(uri: String) = runCatching { Paths.get(URI(uri)) }.getOrNull()
private fun read(p: Path) = runCatching { p.toFile().readText() }.getOrNull()
private fun edit(uri: String, r: Range, s: String) = WorkspaceEdit(mapOf(uri to listOf(TextEdit(r, s))))

private data class Doc(val text: String, val version: Int)
private data class Span(val word: String, val s: Int, val e: Int, val close: Boolean = false)

class StubLanguageServer(args: Array<String>) : LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
  private val prefEnc = args.indexOf("--encoding").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.lowercase() }
  private val pull = "--no-pull" !in args
  private val worker = Executors.newSingleThreadExecutor { Thread(it, "stub-worker").apply { isDaemon = true } }
  private val docs = ConcurrentHashMap<String, Doc>()
  private lateinit var client: LanguageClient
  private var enc = "utf-16"; private var watching = false
  @Volatile private var folders = listOf<WorkspaceFolder>(); @Volatile private var severity = DiagnosticSeverity.Warning; @Volatile private var cancelled = false

  override fun connect(client: LanguageClient) { this.client = client }

  // length in the position encoding
  private fun width(s: String) = when (enc) { "utf-8" -> s.toByteArray().size; "utf-32" -> s.codePointCount(0, s.length); else -> s.length }
  private fun offset(t: String, p: Position): Int {
    var ls = 0
    repeat(p.line) { val n = t.indexOf('\n', ls); if (n < 0) return t.length; ls = n + 1 }
    val end = t.indexOf('\n', ls).let { if (it < 0) t.length else it }.let { if (it > ls && t[it - 1] == '\r') it - 1 else it }
    var i = ls; var col = 0
    while (i < end && col < p.character) { val n = Character.charCount(t.codePointAt(i)); col += width(t.substring(i, i + n)); i += n }
    return i
  }
  private fun pos(t: String, off: Int) = Position((0 until off).count { t[it] == '\n' }, width(t.substring(t.lastIndexOf('\n', off - 1) + 1, off)))
  private fun range(t: String, s: Span) = Range(pos(t, s.s), pos(t, s.e))

  private fun textOf(uri: String) = docs[uri]?.text ?: pathOf(uri)?.let(::read)
  private fun <T> withText(d: TextDocumentIdentifier, none: T, f: (String) -> T?): CF<T> = done(textOf(d.uri)?.let(f) ?: none)
  private fun spans(r: Regex, t: String) = r.findAll(t).map { Span(it.value, it.range.first, it.range.last + 1) }.toList()
  private fun wordAt(t: String, off: Int) = spans(WORD, t).firstOrNull { off in it.s..it.e }
  private fun diag(t: String, m: Span) = Diagnostic(range(t, m), "${m.word} marker", severity, "stub", "marker.${m.word}")
  private fun diags(t: String) = spans(MARKER, t).map { diag(t, it) }
  private fun resultId(t: String) = "%08x-%s".format(t.hashCode(), severity)
  private fun markerAt(uri: String, line: Int, ch: Int, w: String) =
    textOf(uri)?.let { t -> val o = offset(t, Position(line, ch)); spans(MARKER, t).firstOrNull { it.s == o && it.word == w }?.let { t to it } }
  private fun publish(uri: String) = docs[uri]?.let { client.publishDiagnostics(PublishDiagnosticsParams(uri, diags(it.text), it.version)) }
  private fun allFiles() = folders.mapNotNull { pathOf(it.uri) }.flatMap(::walk)
  private fun walk(d: Path): List<Path> = runCatching { Files.list(d).use { it.sorted().toList() } }.getOrDefault(emptyList()).flatMap {
    if (Files.isDirectory(it)) { if (it.fileName.toString().startsWith(".")) emptyList() else walk(it) } else listOf(it).filter(Files::isRegularFile)
  }
  private fun <T> step(what: String, f: () -> T): T? = try { f() } catch (e: Exception) { log("$what failed: ${e.cause ?: e}"); null }

  override fun initialize(p: InitializeParams): CF<InitializeResult> {
    val offered = p.capabilities?.general?.positionEncodings.orEmpty()
    enc = prefEnc?.takeIf { it in offered } ?: offered.firstOrNull { it in listOf("utf-8", "utf-16", "utf-32") } ?: "utf-16"
    folders = p.workspaceFolders.orEmpty()
    log("initialize encoding=$enc")
    val caps = ServerCapabilities().apply {
      positionEncoding = enc
      setTextDocumentSync(TextDocumentSyncOptions().apply { openClose = true; change = TextDocumentSyncKind.Incremental; setSave(SaveOptions(true)) })
      setRenameProvider(RenameOptions(true)); setLinkedEditingRangeProvider(true); setDocumentHighlightProvider(true); setColorProvider(true)
      setCodeActionProvider(CodeActionOptions(listOf(CodeActionKind.QuickFix)).apply { resolveProvider = true })
      executeCommandProvider = ExecuteCommandOptions(listOf(CMD))
      if (pull) diagnosticProvider = DiagnosticRegistrationOptions(false, true).apply { identifier = "stub" }
    }
    return done(InitializeResult(caps, ServerInfo("stub-language-server", "1.0")))
  }

  override fun initialized(p: InitializedParams?) { log("initialized"); worker.execute(::startup) }

  private fun startup() {
    step("workspaceFolders") { client.workspaceFolders().get()?.let { folders = it; log("workspace folders ${it.map { f -> f.uri }}") } }
    val token = Either.forLeft<String, Int>(TOKEN)
    step("createProgress") { client.createProgress(WorkDoneProgressCreateParams(token)).get() }
    val progress = { v: WorkDoneProgressNotification -> client.notifyProgress(ProgressParams(token, Either.forLeft(v))) }
    val files = allFiles(); var n = 0
    progress(WorkDoneProgressBegin().apply { title = "Indexing"; cancellable = true; percentage = 0 })
    for (f in files) {
      if (cancelled) { log("indexing cancelled after $n of ${files.size} files"); break }
      Thread.sleep(20)
      progress(WorkDoneProgressReport().apply { message = f.fileName.toString(); percentage = ++n * 100 / files.size })
    }
    progress(WorkDoneProgressEnd().apply { message = "Indexed $n files" })
    client.showMessage(MessageParams(MessageType.Info, "Indexed $n files in ${folders.size} folder(s)"))
    step("configuration") {
      val item = ConfigurationItem().apply { section = "stub.diagnosticSeverity" }
      val s = (client.configuration(ConfigurationParams(listOf(item))).get()?.firstOrNull() as? JsonPrimitive)?.asString
      severity = DiagnosticSeverity.values().firstOrNull { it.name.equals(s, true) } ?: DiagnosticSeverity.Warning
      log("setting stub.diagnosticSeverity = $s")
    }
    step("registerCapability") {
      val ws = folders.map { FileSystemWatcher(Either.forRight(RelativePattern(Either.forRight(it.uri), "**/*"))) }
      client.registerCapability(RegistrationParams(listOf(Registration("stub-watch", WATCH, DidChangeWatchedFilesRegistrationOptions(ws))))).get(); watching = true
    }
  }

  override fun cancelProgress(p: WorkDoneProgressCancelParams) {
    log("workDoneProgress/cancel ${p.token?.get()}")
    if (p.token?.left == TOKEN) cancelled = true
  }
  // Only completes, and later requests are still answered, whereas the protocol has a server fail
  // them with InvalidRequest after shutdown.
  override fun shutdown(): CF<Any?> = done(null)
  // Ends with status 0 in every case, while the protocol asks for status 1 when no shutdown
  // request came before exit.
  override fun exit() = exitProcess(0)
  override fun getTextDocumentService() = this
  override fun getWorkspaceService() = this

  override fun didOpen(p: DidOpenTextDocumentParams) = p.textDocument.run { log("didOpen $uri v$version"); docs[uri] = Doc(text, version); publish(uri); Unit }
  override fun didChange(p: DidChangeTextDocumentParams) = p.textDocument.run {
    log("didChange $uri v$version")
    var t = docs[uri]?.text ?: ""
    for (c in p.contentChanges) t = c.range?.let { r -> offset(t, r.start).let { s -> t.substring(0, s) + c.text + t.substring(maxOf(s, offset(t, r.end))) } } ?: c.text
    docs[uri] = Doc(t, version); publish(uri); Unit
  }
  override fun didSave(p: DidSaveTextDocumentParams) {
    log("didSave ${p.textDocument.uri}")
    p.text?.let { s -> docs.computeIfPresent(p.textDocument.uri) { _, d -> d.copy(text = s) } }
    publish(p.textDocument.uri)
  }
  override fun didClose(p: DidCloseTextDocumentParams) = p.textDocument.uri.let {
    log("didClose $it"); docs.remove(it); client.publishDiagnostics(PublishDiagnosticsParams(it, emptyList())) }

  override fun documentHighlight(p: DocumentHighlightParams): CF<List<DocumentHighlight>> = withText(p.textDocument, emptyList()) { t ->
    wordAt(t, offset(t, p.position))?.let { w ->
      spans(wholeWord(w.word), t).map { DocumentHighlight(range(t, it), if (WRITE.matchesAt(t, it.e)) Write else Read) }
    }
  }

  private fun <T> renaming(uri: String, p: Position, f: (String, Span) -> T): CF<T?> {
    val t = textOf(uri) ?: return done(null)
    val w = wordAt(t, offset(t, p)) ?: return done(null)
    return if (MARKER.matches(w.word)) fail(InvalidRequest, "Markers cannot be renamed: ${w.word}") else done(f(t, w))
  }
  override fun prepareRename(p: PrepareRenameParams): CF<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> =
    renaming(p.textDocument.uri, p.position) { t, w -> Either3.forSecond(PrepareRenameResult(range(t, w), w.word)) }
  override fun rename(p: RenameParams): CF<WorkspaceEdit?> = renaming(p.textDocument.uri, p.position) { t, w ->
    WorkspaceEdit(mapOf(p.textDocument.uri to spans(wholeWord(w.word), t).map { TextEdit(range(t, it), p.newName) }))
  }

  override fun linkedEditingRange(p: LinkedEditingRangeParams): CF<LinkedEditingRanges?> = withText(p.textDocument, null) { t ->
    val off = offset(t, p.position)
    val tags = TAG.findAll(t).map { val g = it.groups[2]!!.range; Span(it.groupValues[2], g.first, g.last + 1, it.groupValues[1] == "/") }.toList()
    val i = tags.indexOfFirst { off in it.s..it.e }; var depth = 0
    val me = tags.getOrNull(i) ?: return@withText null
    val other = (if (me.close) (i - 1 downTo 0) else (i + 1 until tags.size)).map { tags[it] }.filter { it.word == me.word }
      .firstOrNull { if (it.close == me.close) { depth++; false } else depth-- == 0 } ?: return@withText null
    LinkedEditingRanges((if (me.close) listOf(other, me) else listOf(me, other)).map { range(t, it) }, "[A-Za-z][A-Za-z0-9_-]*")
  }

  override fun documentColor(p: DocumentColorParams): CF<List<ColorInformation>> = withText(p.textDocument, emptyList()) { t ->
    spans(COLOR, t).map { m -> m.word.drop(1).chunked(2).map { it.toInt(16) / 255.0 }.let { ColorInformation(range(t, m), Color(it[0], it[1], it[2], 1.0)) } }
  }
  override fun colorPresentation(p: ColorPresentationParams): CF<List<ColorPresentation>> = p.color.run {
    done(listOf(ColorPresentation(listOf(red, green, blue).joinToString("", "#") { "%02x".format(Math.round(it * 255).coerceIn(0, 255)) })))
  }

  override fun diagnostic(p: DocumentDiagnosticParams): CF<DocumentDiagnosticReport> {
    val t = textOf(p.textDocument.uri) ?: ""; val id = resultId(t)
    return done(if (p.previousResultId == id) DocumentDiagnosticReport(RelatedUnchangedDocumentDiagnosticReport(id))
      else DocumentDiagnosticReport(RelatedFullDocumentDiagnosticReport(diags(t)).apply { resultId = id }))
  }

  override fun codeAction(p: CodeActionParams): CF<List<Either<Command, CodeAction>>> = withText(p.textDocument, emptyList()) { t ->
    val uri = p.textDocument.uri
    val rs = offset(t, p.range.start); val re = offset(t, p.range.end)
    spans(MARKER, t).filter { it.s <= re && it.e >= rs }.map { m ->
      val d = diag(t, m); val at = d.range.start
      val a = CodeAction(mapOf("TODO" to "Replace TODO with DONE", "FIXME" to "Replace FIXME with FIXED")[m.word] ?: "Remove XXX")
      a.kind = CodeActionKind.QuickFix
      a.diagnostics = listOf(p.context?.diagnostics?.firstOrNull { it.range == d.range && it.message == d.message } ?: d)
      when (m.word) {
        "TODO" -> a.edit = edit(uri, d.range, "DONE")
        "FIXME" -> a.data = mapOf("uri" to uri, "line" to at.line, "character" to at.character)
        else -> a.command = Command(a.title, CMD, listOf(uri, at.line, at.character))
      }
      Either.forRight(a)
    }
  }
  override fun resolveCodeAction(a: CodeAction): CF<CodeAction> {
    val o = a.data as? JsonObject ?: return done(a)
    val uri = str(o["uri"])
    markerAt(uri, int(o["line"]), int(o["character"]), "FIXME")?.let { (t, m) -> a.edit = edit(uri, range(t, m), "FIXED") }
    return done(a)
  }

  // Ignores pushed settings, so severity comes only from the workspace/configuration request near
  // the end of startup and does not change afterwards.
  override fun didChangeConfiguration(p: DidChangeConfigurationParams) {}

  override fun didChangeWatchedFiles(p: DidChangeWatchedFilesParams) {
    val changes = p.changes.orEmpty()
    if (changes.isEmpty()) return log("didChangeWatchedFiles (no changes)")
    changes.forEach { log("didChangeWatchedFiles ${it.type} ${it.uri}") }
    worker.execute {
      listOf(client::refreshSemanticTokens, client::refreshCodeLenses, client::refreshInlayHints, client::refreshInlineValues, client::refreshDiagnostics)
        .forEach { step(it.name) { it().get() } }
      for (e in changes.filter { it.type == FileChangeType.Created }) {
        step("showDocument") { client.showDocument(ShowDocumentParams(e.uri).apply { takeFocus = false }).get() }
        val req = ShowMessageRequestParams(listOf(MessageActionItem("Keep watching"), MessageActionItem("Stop watching"))).apply {
          type = MessageType.Info; message = "New file ${e.uri.substringAfterLast('/')}: keep watching the workspace?" }
        if (step("showMessageRequest") { client.showMessageRequest(req).get() }?.title == "Stop watching" && watching) step("unregisterCapability") {
          client.unregisterCapability(UnregistrationParams(listOf(Unregistration("stub-watch", WATCH)))).get(); watching = false
        }
      }
    }
  }

  override fun executeCommand(p: ExecuteCommandParams): CF<Any?> {
    log("executeCommand ${p.command}")
    if (p.command != CMD) return fail(MethodNotFound, "Unknown command: ${p.command}")
    val a = p.arguments.orEmpty()
    val uri = str(a.getOrNull(0)); val line = int(a.getOrNull(1)); val ch = int(a.getOrNull(2))
    val (t, m) = markerAt(uri, line, ch, "XXX") ?: return fail(InvalidParams, "No XXX marker at $uri:$line:$ch")
    val edit = edit(uri, range(t, m.copy(e = if (t.getOrNull(m.e) == ' ') m.e + 1 else m.e)), "")
    return CompletableFuture.supplyAsync({ client.applyEdit(ApplyWorkspaceEditParams(edit, "Remove marker")).get(); null }, worker)
  }

  override fun diagnostic(p: WorkspaceDiagnosticParams): CF<WorkspaceDiagnosticReport> {
    val prev = p.previousResultIds.orEmpty().associate { it.uri to it.value }
    val reports = allFiles().map { f ->
      val open = docs.entries.firstOrNull { pathOf(it.key) == f }; val v = open?.value?.version
      val uri = open?.key ?: f.toUri().toString(); val t = open?.value?.text ?: read(f) ?: ""; val id = resultId(t)
      if (prev[uri] == id) WorkspaceDocumentDiagnosticReport(WorkspaceUnchangedDocumentDiagnosticReport(id, uri, v))
        else WorkspaceDocumentDiagnosticReport(WorkspaceFullDocumentDiagnosticReport(diags(t), uri, v).apply { resultId = id })
    }
    return done(WorkspaceDiagnosticReport(reports))
  }
}

fun main(args: Array<String>) {
  val out = System.out
  System.setOut(System.err) // stdout is the protocol channel: only lsp4j writes there
  val server = StubLanguageServer(args)
  val launcher = LSPLauncher.createServerLauncher(server, System.`in`, out)
  server.connect(launcher.remoteProxy)
  launcher.startListening().get()
  exitProcess(0)
}
