package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token types that the client knows: the protocol's predefined ones. */
object SemanticTokenTypes {
    /**
     * Reads every public field of lsp4j's constants class by reflection; each one holds a protocol
     * name as a String.
     */
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenTypes::class.java.fields.map { it.get(null) as String }
}

/** The semantic token modifiers that the client knows: the protocol's predefined ones. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenModifiers::class.java.fields.map { it.get(null) as String }
}
