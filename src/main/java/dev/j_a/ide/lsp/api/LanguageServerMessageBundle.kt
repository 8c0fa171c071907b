/*
 * Formats the library's texts with MessageFormat, filling placeholders such as {0} from the
 * parameters.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

/** The library's user-visible texts, from messages/LanguageServerMessageBundle.properties. */
object LanguageServerMessageBundle {
    /**
     * Lazy, so the bundle is read only when the first text is needed.
     */
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.LanguageServerMessageBundle") }

    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
