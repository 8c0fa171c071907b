package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.LanguageServerId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** The ranges that a server links at an offset of a document, which all hold [identifierText]. */
data class LinkedEditingRangeTarget(
    val identifierText: String,
    val uri: DocumentUri,
    val offset: Int,
    val serverId: LanguageServerId,
    val linkedEditingRanges: LinkedEditingRanges,
)
