/*
 * Renames the symbol at the caret through the language servers configured for the current file,
 * using the IntelliJ rename UI. The interactive path runs in a modal progress coroutine. It first
 * asks each server that supports linked editing ranges for those ranges and, if one answers,
 * replaces them locally. Otherwise it tries each rename-capable server in turn: it uses
 * prepareRename when supported to find the identifier, asks the user for a new name on the EDT,
 * and applies the server's workspace edit in a write command. Localized message keys are kept
 * encoded in a companion object and decoded lazily, with the results cached.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * Renamer that tries the language servers supporting the current file in turn.
 */
internal class LanguageServerChoosingRenamer(private val dataContext: DataContext) :
    Renamer,
    TestableRenamer,
    DumbAware {
    /**
     * The same text is the title of the new-name input dialog in askNewName.
     */
    override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decodeString(-28036, -12845))

    /**
     * Interactive entry point. It must start on the EDT, and it blocks that thread behind a modal
     * progress dialog while the suspend helpers below run.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()

        // If the data context lacks a project, editor or file, the rename silently does nothing,
        // and no progress dialog or error is shown.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        // The caret offset is read once, here on the EDT, and the same value is converted to a
        // position separately for each server tried later.
        val offset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(-28048, 31945))) {
            // Linked editing ranges take priority, and the server rename flow runs only when no
            // server returned any non-empty ranges.
            if (!renameWithLinkedEditingRanges(project, fileUri, file, editor, document, offset)) {
                performInteractiveLanguageServerRename(project, file, editor, offset, fileUri)
            }
        }
    }

    /**
     * Non-interactive overload with a fixed new name and no dialog, used when the rename runs
     * without a user.
     */
    override fun performRename(newName: String) {
        // The assertion body is evaluated only when JVM assertions are enabled, and it refuses use
        // outside unit test mode.
        assert(ApplicationManager.getApplication().isUnitTestMode) {
            decodeString(-28045, -19791)
        }
        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        // A server qualifies only if it supports rename and the client side also has the rename
        // feature enabled.
        val availableServerConfigurations =
            LanguageServerManager.getInstance(project).findServerConfigurations {
                it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }

        // With no qualifying server, it returns before opening any progress dialog.
        if (availableServerConfigurations.isEmpty()) return

        runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(-28034, -16915))) {
            for (configuration in availableServerConfigurations) {
                // The position is computed per server because each configuration has its own
                // position encoding. The document is read inside a read action.
                val position = readAction { configuration.positionEncoding.toPosition(document, offset) }
                val textDocumentIdentifier = fileUri.asIdentifier()
                // The first server whose rename succeeds ends the loop. A false result means
                // sendRename already notified the user of a read-only or server error, and the
                // next server is tried.
                if (configuration.sendRename(textDocumentIdentifier, position, newName)) {
                    return@runWithModalProgressBlocking
                }
            }
        }
    }

    /**
     * Tries each rename-capable server until one takes over the rename. If none does, or a server
     * error escapes, it shows an error dialog.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        file: VirtualFile,
        editor: Editor,
        offset: Int,
        fileUri: DocumentUri,
    ) {
        val availableServerConfigurations =
            LanguageServerManager.getInstance(project).findServerConfigurations {
                it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }

        // A server error stops the loop and is reported to the user afterwards.
        var serverBackedError: ResponseErrorException? = null
        // A ResponseErrorException thrown during any server's attempt ends the whole loop, so
        // later servers are not tried. sendRename catches its own server errors, so only errors
        // raised earlier in the per-server step reach this catch.
        try {
            val textDocumentIdentifier = fileUri.asIdentifier()
            for (serverConfiguration in availableServerConfigurations) {
                // True means the server accepted the position and the dialog flow ran, even if the
                // user then cancelled it. Returning here skips the error dialog.
                if (performInteractiveLanguageServerRename(
                        project,
                        serverConfiguration,
                        editor,
                        offset,
                        file,
                        textDocumentIdentifier,
                    )
                ) {
                    return
                }
            }
        } catch (error: ResponseErrorException) {
            // The error dialog is shown after the catch in both outcomes. A null error there means
            // no server could rename at the caret.
            serverBackedError = error
        }

        // Report the outcome on the EDT.
        withContext(Dispatchers.EDT) { showErrorToUser(editor, serverBackedError) }
    }

    /**
     * Handles a single server. It returns false when this server cannot rename at the offset, so
     * the caller tries the next one. It returns true after the new-name dialog and rename have run
     * on the EDT.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        serverConfiguration: LanguageServerConfiguration<*>,
        editor: Editor,
        offset: Int,
        file: VirtualFile,
        textDocumentIdentifier: TextDocumentIdentifier,
    ): Boolean {
        // The position is converted with this server's own encoding, for example UTF-16 code
        // units, before it is used in any request.
        val position = readAction { serverConfiguration.positionEncoding.toPosition(editor.document, offset) }

        // See if the server supports the (optional) `textDocument/prepareRename` request.
        val supportsPrepareRename =
            serverConfiguration.isSupported(file, ServerFeatures.TextDocument.prepareRename, null)

        // The prepareRename result is one of three forms: a plain range, a range with a
        // placeholder, or a default-behavior marker. The request is sent only when the server
        // supports it.
        val remoteRename =
            if (supportsPrepareRename) {
                serverConfiguration.sendRequestAsync {
                    it.textDocumentService.prepareRename(PrepareRenameParams(textDocumentIdentifier, position))
                }
            } else {
                null
            }

        // Don't proceed as the server doesn't allow renaming at the specified file position.
        if (supportsPrepareRename && remoteRename == null) return false

        // When prepareRename is supported and its result is null, the server has refused a rename
        // here and this method has already returned false. From this point on, remoteRename is
        // either null (prepareRename unsupported) or holds a usable answer.
        val identifierText =
            readAction {
                val charsSequence = editor.document.charsSequence
                val potentialIdentifierRange =
                    when {
                        // Without prepareRename, the client's language syntax support locates the
                        // identifier around the offset.
                        remoteRename == null -> {
                            serverConfiguration
                                .descriptor
                                .clientCustomization
                                .languageSyntaxSupport
                                .findIdentifierRange(editor.document, offset, null)
                        }

                        // A plain range answer is converted to document offsets with this server's
                        // position encoding.
                        remoteRename.isFirst -> {
                            rangeToTextRange(serverConfiguration.positionEncoding, editor.document, remoteRename.first)
                        }

                        // Only the range of the range-and-placeholder answer is used. The initial
                        // text comes from the document, not from the placeholder.
                        remoteRename.isSecond -> {
                            rangeToTextRange(
                                serverConfiguration.positionEncoding,
                                editor.document,
                                remoteRename.second.range,
                            )
                        }

                        // The default-behavior answer lets the client find the identifier itself,
                        // but only when its flag is true. If the flag is false, no range is
                        // chosen.
                        remoteRename.isThird -> {
                            if (remoteRename.third.isDefaultBehavior) {
                                serverConfiguration
                                    .descriptor
                                    .clientCustomization
                                    .languageSyntaxSupport
                                    .findIdentifierRange(editor.document, offset, null)
                            } else {
                                null
                            }
                        }

                        else -> {
                            null
                        }
                    }
                // The text under the chosen range becomes the dialog's initial value. A null range
                // yields null text.
                potentialIdentifierRange?.subSequence(charsSequence)?.toString()
            }
        // With no identifier text, this server is skipped and the loop moves on to the next
        // server.
        if (identifierText == null) return false

        // Continue the rename on the EDT.
        withContext(Dispatchers.EDT) {
            // The dialog must be shown on the EDT, so the rename continues there. sendRename's own
            // failures are reported inside it and are not returned.
            ApplyRenameEdit(project, serverConfiguration, identifierText, textDocumentIdentifier, position)()
        }
        // True is returned even if the user cancelled the dialog or the rename failed, so no other
        // server is tried after this one.
        return true
    }

    /** Tries to perform the rename request against the server, and applies the resulting edit if any. */
    suspend fun LanguageServerConfiguration<*>.sendRename(
        identifier: TextDocumentIdentifier,
        position: Position,
        newName: String,
    ): Boolean {
        // Returns true when the request completed, whether or not the server sent an edit. Returns
        // false after notifying the user of a read-only file or a server error.
        try {
            val workspaceEdit =
                sendRequestAsync {
                    it.textDocumentService.rename(RenameParams(identifier, position, newName))
                }
            // Apply edit (if any) within a write command action
            if (workspaceEdit != null) {
                // The whole workspace edit is applied inside one write command, so the user can
                // undo it as a single step.
                writeCommandAction(this.project, RefactoringBundle.message(decodeString(-28046, 3886))) {
                    WorkspaceEditApplier.applyEdit(positionEncoding, workspaceEdit)
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is passed on unchanged, so a cancelled progress dialog stops
            // the caller too.
            throw e
        } catch (e: ReadOnlyModificationException) {
            // Applying the edit hit a read-only document. A rename-error notification is shown in
            // this server's message group.
            descriptor
                .clientCustomization
                .windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(-28041, 8345)),
                    LanguageServerMessageBundle.i18n(decodeString(-28043, -13981)),
                    NotificationType.ERROR,
                )
                .notify(project)
            return false
        } catch (e: ResponseErrorException) {
            // The server failed to carry out the request
            val error =
                if (e.responseError?.message != null) {
                    // The server's message is escaped for HTML before it goes into the
                    // notification, together with the error code.
                    LanguageServerMessageBundle.i18n(
                        decodeString(-28042, -23599),
                        e.responseError.code,
                        MarkupEscaping.escapeForHtml(e.responseError.message),
                    )
                } else {
                    // Used when the error has no message, so only a generic text is shown.
                    LanguageServerMessageBundle.i18n(decodeString(-28033, -12290))
                }

            descriptor
                .clientCustomization
                .windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(-28044, -14866)),
                    error,
                    NotificationType.ERROR,
                )
                .notify(project)
            return false
        }
        return true
    }

    /** Starts a rename of the linked editing ranges at [offset], using the first server that reports any. */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        fileUri: DocumentUri,
        file: VirtualFile,
        editor: Editor,
        document: Document,
        offset: Int,
    ): Boolean {
        // Only servers that support linked editing ranges, with the matching client feature
        // enabled, are asked.
        val availableServerConfigurations =
            LanguageServerManager.getInstance(project).findServerConfigurations {
                it.isSupported(
                    file,
                    ServerFeatures.TextDocument.linkedEditingRange,
                    ClientFeatures.TextDocument.linkedEditingRanges,
                )
            }

        // Servers are asked in order, and the first one with a non-empty answer ends the search.
        for (serverConfiguration in availableServerConfigurations) {
            val position = readAction { serverConfiguration.positionEncoding.toPosition(document, offset) }
            val params =
                LinkedEditingRangeParams().apply {
                    this.textDocument = fileUri.asIdentifier()
                    this.position = position
                }

            // A null answer moves on to the next server without any notification.
            val linkedEditingRanges =
                serverConfiguration.sendRequestAsync {
                    it.textDocumentService.linkedEditingRange(params)
                } ?: continue

            if (linkedEditingRanges.ranges.isEmpty()) {
                continue
            }

            // All linked ranges share the same text, so the first one provides it.
            val matchingTextRange =
                readAction {
                    // Only the first range is converted, because its text serves as the name shown
                    // in the dialog. The full list is kept in the target for LinkedRangeEdit.
                    rangeToTextRange(serverConfiguration.positionEncoding, document, linkedEditingRanges.ranges.first())
                }
            val identifierText = matchingTextRange.subSequence(document.charsSequence).toString()
            // The target stores the server id, not the configuration, and LinkedRangeEdit looks
            // the configuration up again by that id.
            val linkedRenameTarget =
                LinkedEditingRangeTarget(
                    identifierText,
                    DocumentUri.of(file),
                    offset,
                    serverConfiguration.id,
                    linkedEditingRanges,
                )

            // Continue the rename on the EDT.
            withContext(Dispatchers.EDT) {
                // The dialog and the document edits need the EDT.
                LinkedRangeEdit(editor, linkedRenameTarget)()
            }
            // True means this path took over, even if the user cancelled the dialog, so the server
            // rename flow is skipped.
            return true
        }
        // No server returned usable linked ranges.
        return false
    }

    /** Asks the user for the new name, starting from the identifier, and renames through the server. */
    private inner class ApplyRenameEdit(
        private val project: Project,
        private val serverConfiguration: LanguageServerConfiguration<*>,
        private val identifierText: String,
        private val textDocumentIdentifier: TextDocumentIdentifier,
        private val position: Position,
    ) {
        /**
         * A cancelled, empty or unchanged name ends the flow without contacting the server.
         * Otherwise the rename request is sent with the position computed earlier.
         */
        suspend operator fun invoke() {
            val newName = askNewName(project, identifierText) ?: return
            serverConfiguration.sendRename(textDocumentIdentifier, position, newName)
        }
    }

    /** Asks the user for the new name and puts it into every linked range, in one command. */
    private inner class LinkedRangeEdit(private val editor: Editor, private val target: LinkedEditingRangeTarget) {
        /**
         * Each early return, such as no project or a server id that no longer resolves, ends the
         * rename silently.
         */
        suspend operator fun invoke() {
            val project = editor.project ?: return
            val configuration = target.serverId.find(project) ?: return
            // Ranges are converted to offsets only after the dialog closes, using the document as
            // it is at that time.
            val newName = askNewName(project, target.identifierText) ?: return
            val document = editor.document
            writeCommandAction(project, RefactoringBundle.message(decodeString(-28046, 3886))) {
                // Replacements run from the last range to the first, so each replacement leaves
                // the offsets of the ranges still to be replaced unchanged. For example, with
                // ranges 10..13 and 40..43 and a five-character name, replacing 10..13 first would
                // move the second range to 42..45. Starting at 40 keeps 10..13 correct.
                target.linkedEditingRanges.ranges
                    .map { rangeToTextRange(configuration.positionEncoding, document, it) }
                    .sortedByDescending { it.startOffset }
                    .forEach { document.replaceString(it.startOffset, it.endOffset, newName) }
            }
        }
    }

    /**
     * Returns null when the user cancels, enters an empty name, or keeps the current name, and
     * each caller treats null as "stop".
     */
    private fun askNewName(project: Project, identifierText: String): String? =
        Messages.showInputDialog(project, LanguageServerMessageBundle.i18n("lsp.rename.dialog.message", identifierText), getPresentableText(), null, identifierText)
            ?.takeIf { it.isNotEmpty() && it != identifierText }

    /** Tells the user that no server could rename at the caret, or the error that a server answered. */
    private fun showErrorToUser(editor: Editor, error: ResponseErrorException?) {
        // A null error selects the message saying that no server could rename. Otherwise the
        // server's error code and HTML-escaped message are shown, with an absent message treated
        // as empty text.
        val message = if (error == null) {
            LanguageServerMessageBundle.i18n(decodeString(-28047, 17761))
        } else {
            LanguageServerMessageBundle.i18n(decodeString(-28035, -9190), error.responseError.code, MarkupEscaping.escapeForHtml(error.responseError.message ?: ""))
        }
        Messages.showErrorDialog(editor.project, message, RefactoringBundle.message(decodeString(-28046, 3886)))
    }

    /**
     * encodedStrings is filled once when the companion is initialized. decodedStrings starts with
     * all entries null and caches each entry the first time decodeString needs it.
     */
    private companion object {
        // Strings are stored encoded and decoded on first use.
        private val encodedStrings: Array<String?> = readEncodedStrings()
        private val decodedStrings: Array<String?> = arrayOfNulls(12)

        /**
         * Decodes two encoded blocks into up to 12 slots of the returned array, filling them in
         * order. Each block is a run of chunks: the first chunk has a fixed length, and every
         * later chunk is preceded by one char holding its length.
         */
        private fun readEncodedStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var data = "\u00d5\u00d1\u00b7\u009biN\u00b1\u0090\u00ad\u00dc\u008f\u00da`\u00fe\u001b@\u0011\u00c8Vw\u009c\u0087\u00ba\u0003\u008e\u00bf\u00ab:\u00d0\u008e\u00a2\u0082\u008f\u0086\u00a2\u000d\u00d2(\u0019\u0006\u00ed\u00fa\u00e0\u00c4<\u00ccJ\u00ee\u00ae+D\u00c0\u009f\u0087\u00810Dh\u00ded\u00f2\u007f\u00860\u0098\u00d9\u00ed\u00be(\u0004\u009b\u00a0\u0085\u0089E\u00a85\u00f9"
            var dataLength = data.length
            // The first block's first chunk is 37 chars long, which is the character code of '%'.
            var chunkLength = '%'.code
            var position = -1
            var key = 104
            var secondPart = false
            // position starts at -1, so the increment makes it point at the first chunk's start.
            // For later chunks, the increment skips the length char read below.
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // Each char is XORed with the block key combined with a mask that cycles every
                    // 7 chars. The cycle restarts at index 0 for every chunk.
                    chars[index] = (chars[index].code xor (key xor chunkMask(index % 7))).toChar()
                    index++
                } while (index < chars.size)
                // The interned result goes into the next free slot, and the slots are filled in
                // the order the chunks appear.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // When chars remain, the char just after the chunk gives the next chunk's length.
                if (position < dataLength) {
                    chunkLength = data[position].code
                } else if (!secondPart) {
                    // After the first block runs out, the second block is read with its own
                    // first-chunk length (41, the code of ')') and key 95. The secondPart flag
                    // ensures the switch happens only once.
                    data = "gx0\u007fH\u0003D\u00e8\u00c2\u0002\u00b3\u00d06n\u0000\u0083\u00a3a\u00d1\u0093\u00bd\u00caO{\u00f7v\u0081>S\u00b9\u00afm\u0098E\u0007\u0085\u00a5\u0084\u0010j\u00ee&\u000f\u00f1\u00fe\u00d5S\u00f0\u009b\u009bo\u00d5\u00db\u009d;\u00c7\u00a1\u00b6\u0097\u00c7WGmPU(\u00a3\u000b\u00edo\u0092\u00b9\u00165\u008d@\u0090\u00ab\u00e8d%\u00ca\u00daF\u00b0D\\y\u000e3gP\u00d5W\u0008\u009c#\u00f3\u00f3D\u0089_\u0099\u0009{qG\u00b5r\u00fd\u0010\u0010L?\u00cf\u00ca\u00fc\u0014 M\u0014\u00b6iZg\u00baiK\u008b_]\u00b6\u00b3\u00a8\u00ea7\u00d7\u00e2\u00ce\u0018\u00bfn \u00df\u000cw\u0008X\u008a\u00ad\u00c1\u000cag,\u001c\u009a\u0088K\u00b2\u00e9p+\u00a6<\u00ca\u008bl\u00ec\u00a9\u0018\"\u008f\u0003~\u001a\u00d7\u00c6UZ+\u001dRM+|\u00e0\u0093\u00baBp\u00c4y2\u0005\"P-'c\u009e\u00da/\u00c9\u008b'\u0013\u00f9\u00fbi\u0005\u00e4.\u008d?\u000a\u00e7t\u00f5\u00f7 D\u009d\u00a2\u008c\u001aW4\u00f5m2\u00e7\u00b7y\u00ea\u0089k\u00080\u00b9dIqLl\u00d5\u000f\u00dc\u0086\u00b9\u00ae\u000a\u001c\u0008\u00af\u001e\u001eO\u0089\u0018\u00b4\u001f0\u00d5*\u00e7]\u00827rq@\u0085\u0014\u00c4\u009a\u009a\u00c5L/d!`U\u0013A\u00eeb,\u00c9\u0099\u009f\u0005\u00ca\u00fd\u00eb\u00c9_Y|\u0011x\u00f2\u00acX\u009c+\u00f9\u0089r\u00a1\u001e43\u0099'A\u001d\u00f4\u00d3\u00d0\u0096WZ\u00a0T\u00ff\u001a\u00bf71\u00a8\u0085\u0004\u0015?%_\\\u00c9\u0095 \u00cd\u00f4\u00da\u00e0\u0087@\u009e+\u00e7\u00f2R\u00aa\u00ba"
                    dataLength = data.length
                    chunkLength = ')'.code
                    position = -1
                    key = 95
                    secondPart = true
                } else {
                    // Reached only after the second block is exhausted.
                    return strings
                }
            }
        }

        /**
         * Called only with index % 7, so the argument is 0..6. Index 6 falls to the else branch.
         */
        private fun chunkMask(index: Int): Int =
            when (index) {
                0 -> 18
                1 -> 104
                2 -> 120
                3 -> 97
                4 -> 59
                5 -> 92
                else -> 112
            }

        /**
         * Returns the string for an id, decoding and caching it on first use. Decoding takes the
         * id and a per-call key. Repeated calls with the same id return the cached string and
         * ignore the key after the first call.
         */
        private fun decodeString(id: Int, key: Int): String {
            // The index comes from the id XORed with a fixed mask and cut to 16 bits. For example,
            // an id equal to 0xffff9274.toInt() gives index 0.
            val index = (id xor 0xffff9274.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded char selects a shift from the substitution
                // table. That shift is subtracted from both halves of the key.
                val shift = substitution(chars[0].code and 0xff)
                // The even-position key starts as the key's low byte minus the shift, wrapped into
                // 0..255. For example, a low byte of 10 with a shift of 200 gives -190, then 66.
                var evenKey = (key and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key comes the same way from the key's second byte.
                var oddKey = ((key and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Chars at even and odd positions use separate running keys. Each key depends on
                // the chars already decoded at its parity, so decoding must go in order from index
                // 0.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and then mixed with the char
                        // just decoded. For example, for key 1, the shifts give 0 and 32, so the
                        // rotation yields 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The interned result is cached, so later calls return it without decoding.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * A byte-indexed table used only for the shift in decodeString. Inputs 0..254 are listed,
         * and every other value returns 236.
         */
        private fun substitution(value: Int): Int =
            when (value) {
                0 -> 245
                1 -> 195
                2 -> 51
                3 -> 132
                4 -> 208
                5 -> 238
                6 -> 219
                7 -> 209
                8 -> 218
                9 -> 109
                10 -> 13
                11 -> 146
                12 -> 128
                13 -> 205
                14 -> 193
                15 -> 190
                16 -> 200
                17 -> 234
                18 -> 179
                19 -> 189
                20 -> 171
                21 -> 37
                22 -> 54
                23 -> 50
                24 -> 6
                25 -> 117
                26 -> 93
                27 -> 105
                28 -> 47
                29 -> 5
                30 -> 69
                31 -> 243
                32 -> 142
                33 -> 114
                34 -> 127
                35 -> 186
                36 -> 126
                37 -> 125
                38 -> 240
                39 -> 122
                40 -> 27
                41 -> 185
                42 -> 121
                43 -> 77
                44 -> 214
                45 -> 172
                46 -> 254
                47 -> 102
                48 -> 246
                49 -> 134
                50 -> 216
                51 -> 251
                52 -> 160
                53 -> 60
                54 -> 61
                55 -> 133
                56 -> 24
                57 -> 95
                58 -> 113
                59 -> 87
                60 -> 183
                61 -> 239
                62 -> 211
                63 -> 123
                64 -> 119
                65 -> 255
                66 -> 107
                67 -> 187
                68 -> 244
                69 -> 241
                70 -> 217
                71 -> 194
                72 -> 22
                73 -> 39
                74 -> 159
                75 -> 198
                76 -> 34
                77 -> 1
                78 -> 68
                79 -> 224
                80 -> 131
                81 -> 45
                82 -> 210
                83 -> 157
                84 -> 18
                85 -> 137
                86 -> 115
                87 -> 168
                88 -> 20
                89 -> 59
                90 -> 139
                91 -> 166
                92 -> 70
                93 -> 138
                94 -> 8
                95 -> 99
                96 -> 196
                97 -> 71
                98 -> 21
                99 -> 84
                100 -> 212
                101 -> 44
                102 -> 129
                103 -> 175
                104 -> 25
                105 -> 100
                106 -> 26
                107 -> 67
                108 -> 204
                109 -> 170
                110 -> 40
                111 -> 191
                112 -> 197
                113 -> 242
                114 -> 81
                115 -> 215
                116 -> 163
                117 -> 207
                118 -> 73
                119 -> 92
                120 -> 88
                121 -> 49
                122 -> 229
                123 -> 90
                124 -> 106
                125 -> 57
                126 -> 65
                127 -> 143
                128 -> 176
                129 -> 33
                130 -> 221
                131 -> 35
                132 -> 52
                133 -> 227
                134 -> 136
                135 -> 222
                136 -> 140
                137 -> 53
                138 -> 180
                139 -> 56
                140 -> 213
                141 -> 145
                142 -> 225
                143 -> 247
                144 -> 199
                145 -> 173
                146 -> 28
                147 -> 118
                148 -> 78
                149 -> 112
                150 -> 233
                151 -> 147
                152 -> 62
                153 -> 41
                154 -> 141
                155 -> 36
                156 -> 201
                157 -> 144
                158 -> 85
                159 -> 86
                160 -> 130
                161 -> 248
                162 -> 80
                163 -> 249
                164 -> 108
                165 -> 253
                166 -> 158
                167 -> 19
                168 -> 75
                169 -> 0
                170 -> 29
                171 -> 66
                172 -> 152
                173 -> 98
                174 -> 16
                175 -> 17
                176 -> 48
                177 -> 151
                178 -> 12
                179 -> 154
                180 -> 206
                181 -> 181
                182 -> 14
                183 -> 135
                184 -> 31
                185 -> 188
                186 -> 94
                187 -> 165
                188 -> 203
                189 -> 111
                190 -> 169
                191 -> 156
                192 -> 89
                193 -> 9
                194 -> 82
                195 -> 228
                196 -> 7
                197 -> 97
                198 -> 72
                199 -> 149
                200 -> 23
                201 -> 202
                202 -> 226
                203 -> 4
                204 -> 64
                205 -> 43
                206 -> 10
                207 -> 83
                208 -> 223
                209 -> 110
                210 -> 235
                211 -> 15
                212 -> 2
                213 -> 153
                214 -> 232
                215 -> 58
                216 -> 104
                217 -> 220
                218 -> 96
                219 -> 182
                220 -> 116
                221 -> 174
                222 -> 230
                223 -> 161
                224 -> 162
                225 -> 250
                226 -> 55
                227 -> 150
                228 -> 79
                229 -> 192
                230 -> 177
                231 -> 11
                232 -> 63
                233 -> 38
                234 -> 178
                235 -> 252
                236 -> 124
                237 -> 148
                238 -> 30
                239 -> 120
                240 -> 76
                241 -> 74
                242 -> 91
                243 -> 103
                244 -> 164
                245 -> 184
                246 -> 155
                247 -> 32
                248 -> 101
                249 -> 167
                250 -> 231
                251 -> 237
                252 -> 3
                253 -> 42
                254 -> 46
                else -> 236
            }
    }
}
