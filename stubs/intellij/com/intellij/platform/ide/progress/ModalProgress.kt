// Stand-in for the IntelliJ Platform's modal progress: runs the action in the background while the
// event thread keeps working, then returns its result. Not the real platform.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EventThread
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    if (!ApplicationManager.getApplication().isDispatchThread) return runBlocking(block = action)
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    result.invokeOnCompletion { EventThread.queue.put {} }
    EventThread.pumpUntil { result.isCompleted }
    return runBlocking { result.await() }
}
