package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The IDE's side of a connection to a language server: the documents that it keeps in sync with the server
 * and the progress tokens that the user cancels.
 */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    /** Starts keeping the file in sync with the server; false when it already was. */
    fun manage(file: VirtualFile): Boolean

    /**
     * Takes a DocumentUri, which spells a file path one way, so two spellings of the same file
     * compare equal.
     */
    fun isManaged(uri: DocumentUri): Boolean

    /** Stops keeping the document in sync with the server; false when it was not managed. */
    fun unmanage(uri: DocumentUri): Boolean

    /** Cancels the server's progress with this token, as the user asked. */
    fun handleProgressToken(either: Either<String, Int>)
}
