// Stand-in for the IntelliJ Platform's notifications: a shown notification is printed and kept in
// Notification.shown for the host to read. Not the real platform.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    /**
     * The project is ignored here. The platform shows the notification in that project's window.
     */
    fun notify(project: Project?) {
        println("[notification $type, $groupId] $title: $content")
        shown += this
    }

    companion object {
        @JvmField val shown = CopyOnWriteArrayList<Notification>()
    }
}
