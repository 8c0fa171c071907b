// Stand-in for the IntelliJ Platform's background progress: an indicator per running task, its changes
// printed; the host finds running ones in ProgressManager and may cancel them as the user would. Not the real platform.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ProgressIndicator internal constructor(val title: String, val isCancellable: Boolean, private val onCancel: () -> Unit) {
    var text: String? = null
        set(value) { field = value; print() }
    var fraction: Double = 0.0
        set(value) { field = value; isIndeterminate = false; print() }
    var isIndeterminate = true
    var isRunning = true
        private set
    var isCanceled = false
        private set

    fun cancel() {
        if (!isCancellable || isCanceled || !isRunning) return
        isCanceled = true
        onCancel()
        stop()
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        ProgressManager.getInstance().indicators.remove(this)
        println("[progress] $title: done${text?.let { " ($it)" } ?: ""}")
    }

    private fun print() = println("[progress] $title: ${text ?: ""}${if (isIndeterminate) "" else " ${(fraction * 100).toInt()}%"}")
}

class ProgressManager private constructor() {
    val indicators = CopyOnWriteArrayList<ProgressIndicator>()

    fun startBackgroundProgress(project: Project, title: String, cancellable: Boolean, onCancel: () -> Unit) =
        ProgressIndicator(title, cancellable, onCancel).also { indicators += it; println("[progress] $title: started") }

    companion object {
        private val instance = ProgressManager()
        @JvmStatic fun getInstance() = instance
    }
}
