// Stand-in for the IntelliJ Platform's write command: runs the action on the event thread with write access,
// as one named command (printed). Not the real platform.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) {
        // Records no undo step, unlike the platform's command.
        println("[command] $commandName")
        ApplicationManager.getApplication().runWriteAction(action)
    }
