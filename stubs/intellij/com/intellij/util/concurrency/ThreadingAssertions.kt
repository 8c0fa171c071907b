// Stand-in for the IntelliJ Platform's threading assertions. Not the real platform.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager

object ThreadingAssertions {
    @JvmStatic fun assertEventDispatchThread() =
        check(ApplicationManager.getApplication().isDispatchThread) { "Access is allowed from the event dispatch thread only" }
}
