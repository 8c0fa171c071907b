/*
 * Shows one message sent by a language server to the user. run chooses either a modal dialog or a
 * notification, based on the configured display type. The message's severity decides the dialog
 * icon or the notification type.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/**
 * Shows a `window/showMessage` message either as a notification or as a message dialog.
 */
internal class ShowMessageCoroutine (
    private val params: MessageParams,
    private val displayType: ClientWindowUserInterfaceSupport.MessageDisplayType,
    private val support: ClientWindowUserInterfaceSupport,
    private val title: String,
    private val client: IdeLanguageClientImpl,
)
{
    public fun run ()
    {
        // Only the dialog branch uses the icon, but it is computed either way.
        val icon = IdeLanguageClientImpl.messageIcon(params.type)
        // Every display type other than Notification opens a modal dialog.
        if (displayType != ClientWindowUserInterfaceSupport.MessageDisplayType.Notification)
        {
            Messages.showMessageDialog(client.project, params.message, title, icon)
        }
        else
        {
            val type: NotificationType = mapMessageType(params.type)
            support.getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ShowMessage)
                .createNotification(title, params.message, type)
                .notify(client.project)
        }
    }

    private companion object
    {
        // Only Error and Warning have their own notification types, while Info, Log and a null
        // type all become INFORMATION.
        fun mapMessageType (type: MessageType?): NotificationType = when (type)
        {

            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
    }
}
