package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The value sets that the client advertises: all that the protocol defines. */
object ClientValueSets {
    /**
     * Taken from the lsp4j enums, so the advertised sets follow the library's values.
     */
    @JvmField val symbolKinds: List<SymbolKind> = SymbolKind.entries
    @JvmField val completionItemKinds: List<CompletionItemKind> = CompletionItemKind.entries
    @JvmField val symbolTags: List<SymbolTag> = SymbolTag.entries
    @JvmField val diagnosticTags: List<DiagnosticTag> = DiagnosticTag.entries
}
