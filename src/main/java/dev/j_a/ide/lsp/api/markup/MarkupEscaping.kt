package dev.j_a.ide.lsp.api.markup

/**
 * "&" is replaced first, so the entities added afterwards are not escaped a second time.
 */
object MarkupEscaping {
    /** Escapes text so that HTML shows it as it is. */
    @JvmStatic
    fun escapeForHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
