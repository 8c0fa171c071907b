// Stand-in for the IntelliJ Platform's application: one thread stands for the event dispatch thread (EDT),
// read and write access are tracked per thread, and the host sets the unit-test mode. Not the real platform.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.CoroutineContext

class Application internal constructor() {
    var isUnitTestMode: Boolean = false
    val messageBus = MessageBus()
    internal val readDepth = ThreadLocal.withInitial { 0 }
    internal val writeDepth = ThreadLocal.withInitial { 0 }

    val isDispatchThread: Boolean get() = Thread.currentThread() === EventThread.thread
    val isReadAccessAllowed: Boolean get() = isDispatchThread || readDepth.get() > 0
    val isWriteAccessAllowed: Boolean get() = isDispatchThread && writeDepth.get() > 0

    fun invokeLater(runnable: Runnable) = EventThread.queue.put(runnable)

    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) return runnable.run()
        val task = FutureTask(runnable, Unit)
        invokeLater(task)
        try { task.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
    }

    fun <T> runWriteAction(action: () -> T): T {
        // Read access counts only the event thread or an open readAction. Write access needs the
        // event thread inside runWriteAction.
        check(isDispatchThread) { "Write access is allowed on the event dispatch thread only" }
        writeDepth.set(writeDepth.get() + 1)
        try { return action() } finally { writeDepth.set(writeDepth.get() - 1) }
    }
}

object ApplicationManager {
    private val application = Application()
    @JvmStatic fun getApplication(): Application = application
}

/** The event dispatch thread: runs queued tasks one after another. */
internal object EventThread : CoroutineDispatcher() {
    val queue = LinkedBlockingQueue<Runnable>()
    val thread = Thread({ while (true) runTask(queue.take()) }, "EDT (stand-in)").apply { isDaemon = true; start() }

    /** Keeps the event thread working while the caller on it waits, as a modal progress does. */
    fun pumpUntil(done: () -> Boolean) { while (!done()) runTask(queue.take()) }

    private fun runTask(task: Runnable) = try { task.run() } catch (e: Throwable) { e.printStackTrace() }

    override fun isDispatchNeeded(context: CoroutineContext) = Thread.currentThread() !== thread
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue.put(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EventThread

/**
 * Takes no lock here, so a write on the event thread can run at the same time, unlike the
 * platform's read action.
 */
suspend fun <T> readAction(action: () -> T): T {
    val depth = ApplicationManager.getApplication().readDepth
    depth.set(depth.get() + 1)
    try { return action() } finally { depth.set(depth.get() - 1) }
}
