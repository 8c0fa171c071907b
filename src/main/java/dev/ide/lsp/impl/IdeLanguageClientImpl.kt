package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.ProgressTracker
import dev.j_a.ide.lsp.ServerCapabilitiesRegistry
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

class IdeLanguageClientImpl(
    private val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, LanguageClientAdapter {

    private var server: ServerHandle<*>? = null
    private var configuration: LanguageServerConfiguration<*>? = null
    private val serverCapabilities: ServerCapabilitiesStore = ServerCapabilitiesRegistry()
    private val managedUris = CopyOnWriteArraySet<DocumentUri>()
    private val progressTracker: ProgressTracker =
        ProgressTracker(project, { either: Either<String, Int> -> forwardPushMessage(either) })

    fun getServerCapabilities(): ServerCapabilitiesStore = serverCapabilities

    private fun checkFeatureSupported(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            LOG.error(decodeString(21669, -25270) + feature)
        }
    }

    fun setServer(server: ServerHandle<*>) {
        this.server = server
    }

    fun setConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
    }

    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri)
        if (!removed) LOG.error(decodeString(21672, 11790) + uri.toString())
        return removed
    }

    override fun isManaged(uri: DocumentUri): Boolean {
        return managedUris.contains(uri)
    }

    override fun manage(file: VirtualFile): Boolean {
        return managedUris.add(DocumentUri.of(file))
    }

    fun resetProgress() {
        try {
            progressTracker.reset()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decodeString(21673, 11138), e)
        }
    }

    override fun handleProgressToken(either: Either<String, Int>) {
        LOG.debug(decodeString(21667, 8324) + either)
        progressTracker.cancel(either)
    }

    override suspend fun registerCapability(params: RegistrationParams) {
        for (registration: Registration in params.registrations) {
            serverCapabilities.register(registration)
        }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        for (unregistration: Unregistration in params.unregisterations) {
            serverCapabilities.unregister(unregistration)
        }
    }

    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (configuration == null) {
            LOG.error(decodeString(21671, -21952))
            return ApplyWorkspaceEditResponse(false)
        }
        val label = params.label ?: LanguageServerMessageBundle.i18n(decodeString(21684, -10755))
        writeCommandAction<Unit>(project, label) { applyWorkspaceEdit(params) }
        withContext(Dispatchers.EDT) { PsiDocumentManager.getInstance(project).commitAllDocuments() }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(param: Any?) {
        // Telemetry events are not supported
    }

    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (configuration == null) {
            LOG.error(decodeString(21687, 13650))
            return
        }
        val listener = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.Companion.TOPIC)
        listener.receivedPushDiagnostics(configuration!!, params)
        listener.afterReceivedPushDiagnostics(configuration!!, params)
        refreshEditors(
            LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(params.uri)
        )
    }

    override suspend fun showMessage(description: MessageParams) {
        descriptor.serverSupport.getLogger().debug(
            decodeString(21670, -1640) + description.type + decodeString(21668, 20197) + description.message
        )
        val messageDisplayType: ClientWindowUserInterfaceSupport.MessageDisplayType = descriptor.clientCustomization
            .windowUserInterfaceSupport.getMessageType(description)
        if (messageDisplayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
        val configuration = this.configuration
        val serverName = (if (configuration != null) configuration.getServerInfo()?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(21677, -30357))
        withContext(Dispatchers.EDT) {
            Messages.showMessageDialog(project, description.message, serverName, messageIcon(description.type))
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null
        val configuration = this.configuration
        val serverName = (if (configuration != null) configuration.getServerInfo()?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(21665, -24821))
        return withContext(Dispatchers.EDT) {
            val actions = params.actions ?: emptyList()
            val index = Messages.showDialog(
                project, params.message, serverName,
                actions.map { it.title }.toTypedArray(), 0, messageIcon(params.type)
            )
            actions.getOrNull(index)
        }
    }

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult? {
        return withContext(Dispatchers.EDT) {
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
            if (file == null) {
                ShowDocumentResult(false)
            } else {
                OpenFileDescriptor(project, file).navigate(params.takeFocus == true)
                ShowDocumentResult(true)
            }
        }
    }

    override suspend fun logMessage(message: MessageParams) {
        // This function is for informational or log level messages, they are ignored
    }

    override suspend fun workspaceFolders(): List<WorkspaceFolder?> {
        return descriptor.workspaceFolders.findWorkspaceFolders(project).map(
            WorkspaceFolderMapper::toWorkspaceFolder
        )
    }

    override suspend fun configuration(configurationParams: ConfigurationParams): List<Any?> {
        val configurationProvider = descriptor.clientConfiguration
        return configurationParams.getItems().map(configurationProvider::getConfigurationValue)
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        // If client has not initiated progress on its own, and if language server tries to initiate progress,
        // client has to announce, that it supports workDoneProgressCreate request at initialization request
        checkFeatureSupported(ClientFeatures.Window.workDoneProgressCreate)
        progressTracker.create(params.getToken())
    }

    override fun notifyProgress(params: ProgressParams) {
        if (params.getValue().isLeft) {
            checkFeatureSupported(ClientFeatures.Window.workDoneProgressCreate)
            val token: Either<String, Int> = requireNotNull(params.getToken()) { decodeString(21676, -12725) }

            val value: WorkDoneProgressNotification = params.getValue().getLeft()
            when (value) {
                is WorkDoneProgressBegin -> {
                    progressTracker.begin(
                        token,
                        value.getTitle(), value.getMessage(),
                        java.lang.Boolean.TRUE == value.getCancellable(),
                        value.getPercentage()
                    )
                }

                is WorkDoneProgressReport -> {
                    progressTracker.report(
                        token,
                        value.getMessage(),
                        java.lang.Boolean.TRUE == value.getCancellable(),
                        value.getPercentage()
                    )
                }

                is WorkDoneProgressEnd -> {
                    progressTracker.end(token, value.getMessage())
                }
            }
        } else if (params.getValue().isRight) {
            val token: Either<String, Int> =
                requireNotNull(params.getToken()) { decodeString(21680, 21645) }
            handleCustomNotification(token, params.getValue().getRight())
        }
    }

    override fun logTrace(trace: LogTraceParams) {
        // This method is for logging, trace messages are ignored
    }

    override suspend fun refreshSemanticTokens() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlayValues() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)
    }

    private fun refreshEditors(reason: LanguageServerRefreshListener.EditorRefreshReason, contentUri: DocumentUri? = null) {
        assert(configuration != null) { decodeString(21686, 28809) }
        val listener = project.messageBus.syncPublisher(LanguageServerRefreshListener.Companion.TOPIC)
        listener.refreshRequested(configuration!!, reason, contentUri)
        listener.afterRefreshRequested(configuration!!, reason, contentUri)
    }

    private fun handleCustomNotification(
        progressId: Either<String, Int>,
        maybeDelta: Any?
    ) {
        val session = server!!.sessions[progressId]
        if (session == null) {
            if (!LOG.isDebugEnabled()) return
            LOG.debug(decodeString(21678, -23876) + progressId)
            return
        }
        if (maybeDelta == null || maybeDelta is JsonArray && maybeDelta.isEmpty) {
            LOG.debug(decodeString(21675, -22133) + progressId)
            session.scope.launch { session.complete() }
            return
        }
        assert(maybeDelta is JsonArray) { decodeString(21664, -11784) }
        val delta = maybeDelta as JsonArray
        session.scope.launch { session.report(delta) }
    }

    private fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams) {
        WorkspaceEditApplier.applyEdit(configuration!!.positionEncoding, params.getEdit())
    }

    private fun forwardPushMessage(either: Either<String, Int>) {
        val server = server
        if (server == null) {
            LOG.warn(decodeString(21679, -9721) + either)
            return
        }
        server.scope.launch { server.languageServer.cancelProgress(WorkDoneProgressCancelParams(either)) }
    }

    fun getDescriptor(): LanguageServerDescriptor<*> {
        return descriptor
    }

    companion object {
        // Strings of this class are stored encoded and decoded on first use
        private val packedStrings: Array<String?> = unpackStrings()
        private val decodedStrings = arrayOfNulls<String>(21)
        private val LOG: Logger = Logger.getInstance(decodeString(21666, -20940))

        @JvmStatic
        private fun messageIcon(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(21)
            val count = unpackChunks("", 3, 69, strings, 0)
            unpackChunks("", 'D'.code, 116, strings, count)
            return strings
        }

        // Each chunk after the first one is prefixed by a character holding its length
        private fun unpackChunks(data: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                var offset = 0
                do {
                    chars[offset] = (chars[offset].code xor (mask xor chunkKey(offset))).toChar()
                    offset++
                } while (offset < chars.size)
                target[index++] = String(chars).intern()
                position += length
                if (position >= data.length) return index
                length = data[position].code
                position++
            }
        }

        private fun chunkKey(offset: Int): Int = when (offset % 7) {
            0 -> 62
            1 -> 37
            2 -> 31
            3 -> 90
            4 -> 81
            5 -> 93
            else -> 31
        }

        private fun decodeString(id: Int, seed: Int): String {
            val index = (id xor 0x54a4) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = packedStrings[index]!!.toCharArray()
                val key = stringKey(chars[0].code and 0xff)
                var evenKey = (seed and 0xff) - key
                if (evenKey < 0) evenKey += 256
                var oddKey = ((seed and 0xffff) ushr 8) - key
                if (oddKey < 0) oddKey += 256
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        private fun stringKey(value: Int): Int = when (value) {
            0 -> 86
            1 -> 99
            2 -> 196
            3 -> 170
            4 -> 24
            5 -> 20
            6 -> 209
            7 -> 32
            8 -> 198
            9 -> 79
            10 -> 64
            11 -> 221
            12 -> 105
            13 -> 216
            14 -> 111
            15 -> 57
            16 -> 50
            17 -> 187
            18 -> 250
            19 -> 103
            20 -> 173
            21 -> 35
            22 -> 146
            23 -> 175
            24 -> 208
            25 -> 15
            26 -> 182
            27 -> 70
            28 -> 148
            29 -> 243
            30 -> 14
            31 -> 26
            32 -> 159
            33 -> 244
            34 -> 96
            35 -> 16
            36 -> 87
            37 -> 248
            38 -> 47
            39 -> 215
            40 -> 155
            41 -> 255
            42 -> 177
            43 -> 168
            44 -> 114
            45 -> 240
            46 -> 25
            47 -> 160
            48 -> 197
            49 -> 118
            50 -> 134
            51 -> 84
            52 -> 33
            53 -> 126
            54 -> 203
            55 -> 27
            56 -> 239
            57 -> 226
            58 -> 75
            59 -> 98
            60 -> 23
            61 -> 31
            62 -> 56
            63 -> 93
            64 -> 249
            65 -> 190
            66 -> 53
            67 -> 123
            68 -> 231
            69 -> 232
            70 -> 0
            71 -> 69
            72 -> 200
            73 -> 60
            74 -> 222
            75 -> 145
            76 -> 48
            77 -> 11
            78 -> 210
            79 -> 245
            80 -> 120
            81 -> 242
            82 -> 21
            83 -> 157
            84 -> 39
            85 -> 109
            86 -> 124
            87 -> 8
            88 -> 169
            89 -> 49
            90 -> 115
            91 -> 233
            92 -> 38
            93 -> 220
            94 -> 104
            95 -> 202
            96 -> 17
            97 -> 89
            98 -> 29
            99 -> 219
            100 -> 179
            101 -> 224
            102 -> 55
            103 -> 62
            104 -> 112
            105 -> 254
            106 -> 128
            107 -> 5
            108 -> 9
            109 -> 246
            110 -> 6
            111 -> 228
            112 -> 107
            113 -> 18
            114 -> 116
            115 -> 237
            116 -> 43
            117 -> 180
            118 -> 37
            119 -> 135
            120 -> 65
            121 -> 44
            122 -> 59
            123 -> 138
            124 -> 171
            125 -> 178
            126 -> 165
            127 -> 51
            128 -> 201
            129 -> 186
            130 -> 151
            131 -> 7
            132 -> 19
            133 -> 108
            134 -> 63
            135 -> 162
            136 -> 12
            137 -> 139
            138 -> 81
            139 -> 82
            140 -> 101
            141 -> 106
            142 -> 152
            143 -> 253
            144 -> 58
            145 -> 78
            146 -> 67
            147 -> 164
            148 -> 149
            149 -> 184
            150 -> 54
            151 -> 166
            152 -> 1
            153 -> 172
            154 -> 142
            155 -> 191
            156 -> 223
            157 -> 46
            158 -> 42
            159 -> 140
            160 -> 4
            161 -> 247
            162 -> 30
            163 -> 100
            164 -> 13
            165 -> 52
            166 -> 132
            167 -> 90
            168 -> 195
            169 -> 156
            170 -> 204
            171 -> 95
            172 -> 153
            173 -> 227
            174 -> 130
            175 -> 102
            176 -> 125
            177 -> 73
            178 -> 45
            179 -> 183
            180 -> 241
            181 -> 235
            182 -> 199
            183 -> 147
            184 -> 144
            185 -> 214
            186 -> 234
            187 -> 92
            188 -> 71
            189 -> 133
            190 -> 218
            191 -> 97
            192 -> 185
            193 -> 2
            194 -> 117
            195 -> 68
            196 -> 28
            197 -> 252
            198 -> 206
            199 -> 10
            200 -> 236
            201 -> 36
            202 -> 207
            203 -> 41
            204 -> 110
            205 -> 205
            206 -> 61
            207 -> 91
            208 -> 176
            209 -> 251
            210 -> 213
            211 -> 22
            212 -> 141
            213 -> 161
            214 -> 143
            215 -> 113
            216 -> 181
            217 -> 88
            218 -> 163
            219 -> 80
            220 -> 72
            221 -> 154
            222 -> 192
            223 -> 127
            224 -> 174
            225 -> 34
            226 -> 194
            227 -> 225
            228 -> 150
            229 -> 119
            230 -> 193
            231 -> 122
            232 -> 167
            233 -> 40
            234 -> 137
            235 -> 77
            236 -> 131
            237 -> 74
            238 -> 158
            239 -> 189
            240 -> 136
            241 -> 94
            242 -> 211
            243 -> 83
            244 -> 238
            245 -> 230
            246 -> 76
            247 -> 129
            248 -> 85
            249 -> 229
            250 -> 188
            251 -> 212
            252 -> 66
            253 -> 217
            254 -> 121
            else -> 3
        }
    }
}
