// Stand-in for the IntelliJ Platform's message dialogs: each dialog is printed and returns the answer the
// host queued in `answers` (an option's title or index, or the text typed), else its default, and is kept in
// `shown`. Not the real platform.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

object Messages {
    @JvmField val answers = ConcurrentLinkedQueue<Any>()
    @JvmField val shown = CopyOnWriteArrayList<String>()

    private class NamedIcon(val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
        override fun toString() = name
    }

    private val errorIcon: Icon = NamedIcon("error")
    private val warningIcon: Icon = NamedIcon("warning")
    private val informationIcon: Icon = NamedIcon("information")

    @JvmStatic fun getErrorIcon() = errorIcon
    @JvmStatic fun getWarningIcon() = warningIcon
    @JvmStatic fun getInformationIcon() = informationIcon

    private fun show(icon: Icon?, text: String) {
        shown += text
        println("[dialog $icon] $text")
    }

    @JvmStatic fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) = show(icon, "$title: $message")

    @JvmStatic fun showErrorDialog(project: Project?, message: String, title: String) = showMessageDialog(project, message, title, errorIcon)

    @JvmStatic fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        // Nothing waits for the user, unlike the platform's modal dialog: a queued Int is returned
        // as is, a queued option title gives its index, and anything else gives the default.
        val answer = answers.poll()
        val index = if (answer is Int) answer else options.indexOf(answer).takeIf { it >= 0 } ?: defaultOptionIndex
        show(icon, "$title: $message ${options.toList()} -> ${options.getOrNull(index)}")
        return index
    }

    @JvmStatic fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?): String? {
        val answer = answers.poll()?.toString() ?: initialValue
        show(icon, "$title: $message -> $answer")
        return answer
    }
}
