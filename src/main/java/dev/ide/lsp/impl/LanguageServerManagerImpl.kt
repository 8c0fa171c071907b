/*
 * Keeps one holder per described server and manages its connection. start and restart run their
 * work as jobs on a supervisor scope. handleServers tears down each holder's old connection and
 * calls connect. connect starts the process, wires lsp4j to the client and sends initialize; on
 * the answer it builds the configuration and sends initialized. findServerConfigurations only sees
 * holders whose configuration is set, so a server that is starting, restarting or failed is
 * invisible. One document synchronizer serves all servers and gets each new configuration last.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.features.documentSynchronization.DocumentSynchronizer
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientBridge
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.await
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArrayList

/** Starts, restarts and stops the language servers of a project, and finds their configurations. */
class LanguageServerManagerImpl(private val project: Project) : LanguageServerManager() {
    /**
     * SupervisorJob keeps a failing child job from cancelling the scope or the other servers;
     * every server scope is created as its child.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Copy-on-write, so findServerConfigurations can iterate while start or stop changes the list.
     */
    private val holders = CopyOnWriteArrayList<ServerHolder<LanguageServer>>()
    /**
     * Subscribed once per manager: to editor events on the project's bus and to document events on
     * the application's bus.
     */
    internal val synchronizer = DocumentSynchronizer(project).also {
        project.messageBus.connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, it)
        ApplicationManager.getApplication().messageBus.connect().subscribe(FileDocumentManagerListener.TOPIC, it)
    }

    /** Starts the described servers; the job ends when they are initialized. */
    fun start(descriptors: List<LanguageServerDescriptor<*>>): Job {
        @Suppress("UNCHECKED_CAST")
        val started = descriptors.map { ServerHolder(it as LanguageServerDescriptor<LanguageServer>) }
        // Holders are added before the start job runs, so passing the same descriptor to start
        // twice gives two holders and two processes.
        holders += started
        return scope.launch(block = ServerStartLambda(this, started))
    }

    /** Replaces the connection of every server by a new one; the job ends when they are initialized. */
    fun restart(): Job = scope.launch(block = ServerRestartLambda(this, holders.toList()))

    suspend fun stop() {
        // Each configuration is cleared before its handle stops, so lookups stop finding a server
        // before its connection goes; holders are stopped one after another.
        holders.forEach { holder -> holder.configuration = null; holder.handle?.stop() }
        holders.clear()
    }

    /**
     * Holders without a configuration, whether not yet initialized, failed or stopped, are
     * skipped.
     */
    override fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        holders.mapNotNull { it.configuration }.filter(predicate)

    /** (Re)starts each holder's server: the old connection stops and a new one is initialized. */
    suspend fun handleServers(servers: List<ServerHolder<LanguageServer>>) {
        // Holders are handled one after another; a failure is logged and the next holder is still
        // tried.
        for (holder in servers) {
            // The configuration is cleared first, so no caller finds a server whose connection is
            // being torn down.
            holder.configuration = null
            holder.handle?.stop()
            holder.handle = null
            // When connect throws, the holder keeps no configuration; its handle stays set if the
            // failure came after the handle was stored, so a later restart or stop still ends that
            // process.
            try {
                connect(holder)
            } catch (e: Exception) {
                holder.descriptor.serverSupport.getLogger().error("The language server ${holder.descriptor.id} did not start", e)
            }
        }
    }

    private suspend fun connect(holder: ServerHolder<LanguageServer>) {
        val descriptor = holder.descriptor
        // The server's stderr goes to this process's stderr, while its stdin and stdout carry the
        // JSON-RPC messages.
        val process = ProcessBuilder(descriptor.createCommandLine(project)).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // As a child of the manager scope it is cancelled with it; an exception from a message
        // handler is logged as a warning rather than failing the scope.
        val serverScope = CoroutineScope(SupervisorJob(scope.coroutineContext.job) + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
            descriptor.serverSupport.getLogger().warn("A message of the language server ${descriptor.id} failed", e)
        })
        val capabilities = LspClientCapabilities.createClientCapabilities()
        val client = IdeLanguageClientImpl(project, descriptor, IntWorkDoneSequence(), capabilities)
        val launcher = Launcher.Builder<LanguageServer>()
            .setLocalService(LanguageClientBridge(client, serverScope))
            .setRemoteInterface(descriptor.serverInterface)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .create()
        // startListening starts reading the server's messages on its own thread; the returned
        // future is kept so that stop can cancel the reader.
        val handle = ServerHandle(launcher.remoteProxy, client, capabilities, serverScope, process, launcher.startListening())
        // The handle is stored and given to the client before initialize is sent, so stop and
        // handleServers can end the process even if initialize never completes.
        holder.handle = handle
        client.setServer(handle)

        val folders = descriptor.workspaceFolders.findWorkspaceFolders(project).map(WorkspaceFolderMapper::toWorkspaceFolder)
        val result = handle.languageServer.initialize(InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            clientInfo = ClientInfo("IDE language server client")
            this.capabilities = capabilities
            workspaceFolders = folders
        }).also { process.onExit().thenRun { it.completeExceptionally(IllegalStateException("The language server ${descriptor.id} exited")) } }.await()
        val configuration = LanguageServerConfiguration(project, descriptor, PositionEncoding.of(result.capabilities.positionEncoding), result, handle)
        client.setConfiguration(configuration)
        // initialized is sent only after the initialize answer, and before the configuration
        // becomes visible to lookups.
        handle.languageServer.initialized(InitializedParams())
        holder.configuration = configuration
        synchronizer.openEditorFiles(configuration)
    }
}
