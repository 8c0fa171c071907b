// Stand-in for the IntelliJ Platform's file system listener. Not the real platform.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/**
 * Only after() exists; the platform's listener also has before().
 */
interface BulkFileListener {
    fun after(events: List<VFileEvent>) {}
}
