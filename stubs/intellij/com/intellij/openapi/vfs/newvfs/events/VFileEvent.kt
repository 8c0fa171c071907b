// Stand-in for the IntelliJ Platform's file events. Not the real platform.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

/**
 * Only three kinds; no move, copy or property events exist here.
 */
sealed class VFileEvent(val file: VirtualFile)
class VFileCreateEvent(file: VirtualFile) : VFileEvent(file)
class VFileContentChangeEvent(file: VirtualFile) : VFileEvent(file)
class VFileDeleteEvent(file: VirtualFile) : VFileEvent(file)
