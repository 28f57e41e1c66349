/*
 * Keeps one TLS connection to a fixed host and exchanges frames of a 4-byte big-endian length
 * followed by UTF-8 JSON of WsMessage. connectAndSubscribe opens and verifies the socket, starts
 * readLoop and sends a subscribe request. send and sendRaw write one frame and wait on
 * pendingResponses for the reply, which readLoop fills while pushing new_message and
 * dialog_updated events to incomingFlow. When the read loop ends on a connection not closed on
 * purpose, scheduleReconnect retries with growing delays. The connection fields are shared between
 * callers and the IO scope, with connected and manuallyClosed as volatile flags.
 */
package com.example.messapp

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Клиент для TCP/TLS чата (без HTTP). Формат фрейма: 4 байта длина (big-endian) + UTF-8 JSON.
 */
object MessagingClient {

    private const val HOST = "server.example"
    private const val PORT = 8443
    private const val CONNECT_TIMEOUT_MS = 5_000
    /**
     * How long sendRaw waits for a reply before returning an error response instead.
     */
    private const val SEND_TIMEOUT_MS = 15_000L
    /**
     * Unknown fields are skipped, but any other decode failure in readLoop ends the loop like a
     * read error.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private var socket: SSLSocket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    @Volatile private var connected = false
    private var readJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * SupervisorJob keeps a failed read or reconnect job from cancelling the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val sendMutex = Mutex()
    // One connect at a time, and one request at a time waiting on pendingResponses.
    private val connectMutex = Mutex()
    private val responseMutex = Mutex()

    // Выделенный канал для responses
    private val pendingResponses = Channel<WsMessage>(Channel.UNLIMITED)

    /**
     * Set on each connect and reused by the reconnect in send and by scheduleReconnect.
     */
    @Volatile
    private var currentToken: String? = null
    /**
     * True after disconnect(); it stops both reconnect paths until the next connectAndSubscribe
     * resets it.
     */
    @Volatile
    private var manuallyClosed: Boolean = false

    /**
     * Reconnect waits start at 2 s and double after each failure up to 30 s: 2, 4, 8, 16, 30, 30 s
     * and so on.
     */
    private const val RECONNECT_BASE_DELAY = 2_000L
    private const val RECONNECT_MAX_DELAY = 30_000L

    /**
     * Socket.isConnected stays true after a close, so a dropped connection shows here only after
     * readLoop or disconnectInternal clears connected.
     */
    fun isConnected(): Boolean = connected && socket?.isConnected == true

    /** Входящие события (ответы на запросы идут отдельно). */
    private val _incomingFlow = MutableSharedFlow<WsMessage>(extraBufferCapacity = 64)
    /**
     * With 64 extra slots, emit in readLoop does not suspend while slow collectors are up to 64
     * events behind, and events emitted with no collector are not kept.
     */
    val incomingFlow: SharedFlow<WsMessage> = _incomingFlow.asSharedFlow()

    // A caller that waited on connectMutex finds the connection already made and returns true.
    suspend fun connectAndSubscribe(token: String, fcmToken: String? = null): Boolean = withContext(Dispatchers.IO) { connectMutex.withLock {
        if (connected && socket?.isConnected == true) return@withContext true
        manuallyClosed = false
        currentToken = token
        try {
            // Обычный TCP сокет
            val plainSocket = Socket().apply {
                keepAlive = true
                connect(InetSocketAddress(HOST, PORT), CONNECT_TIMEOUT_MS)
            }
            // Оборачиваем в TLS
            val sslSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // autoClose is true, so closing the TLS socket also closes plainSocket.
            val sslSocket = sslSocketFactory.createSocket(
                plainSocket, HOST, PORT, true
            ) as SSLSocket
            // A timeout of 0 lets readLoop block on readInt for as long as no frame arrives, and
            // reply waits are bounded by SEND_TIMEOUT_MS instead.
            sslSocket.soTimeout = 0
            sslSocket.startHandshake()
            // The raw SSLSocket does not check that the certificate belongs to the host
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, sslSocket.session)) {
                sslSocket.close()
                throw SSLPeerUnverifiedException("Hostname verification failed")
            }

            socket = sslSocket
            input = DataInputStream(sslSocket.inputStream)
            output = DataOutputStream(sslSocket.outputStream)
            // Must be set before readLoop starts, because the loop runs only while connected is
            // true.
            connected = true
            readJob = scope.launch { readLoop() }
            // The reply comes back through readLoop and pendingResponses, and a timeout or error
            // reply has success false, so it tears the connection down.
            val resp = sendRaw(WsMessage(type = "subscribe", token = token))
            if (resp.success != true) {
                disconnectInternal()
                return@withContext false
            }
        } catch (e: Throwable) {
            Log.e("MessagingClient", "TLS connect failed: ${e.message}", e)
            e.printStackTrace()
            disconnectInternal()
            return@withContext false
        }
        // Registering the FCM token is best effort, and its failure does not change the true
        // result.
        if (!fcmToken.isNullOrBlank()) {
            try {
                sendRaw(WsMessage(type = "register_fcm_token", token = token, fcmToken = fcmToken))
            } catch (_: Throwable) { }
        }
        true
    } }

    /** Отправляет запрос и ждёт ответ; при разрыве сначала пытается переподключиться. */
    suspend fun send(message: WsMessage): WsMessage = withContext(Dispatchers.IO) {
        sendMutex.withLock {
            // A single reconnect attempt is made while holding sendMutex. It needs a token from an
            // earlier connect, and none is made after disconnect(), as after logout.
            if (!connected) {
                val token = currentToken
                if (token != null && !manuallyClosed) {
                    Log.d("MessagingClient", "not connected, trying to reconnect...")
                    connectAndSubscribe(token)
                }
                if (!connected) {
                    Log.e("MessagingClient", "send failed: not connected")
                    return@withContext errorResponse("Not connected")
                }
            }
            sendRaw(message)
        }
    }

    /**
     * Holding responseMutex keeps one request outstanding, so the next frame in pendingResponses
     * is taken as its reply.
     */
    private suspend fun sendRaw(message: WsMessage): WsMessage = responseMutex.withLock {
        val out = output ?: return errorResponse("Not connected")
        // Очищаем канал от старых ответов перед отправкой
        while (pendingResponses.tryReceive().isSuccess) {}
        return try {
            val text = json.encodeToString(WsMessage.serializer(), message)
            val payload = text.toByteArray(Charsets.UTF_8)
            // writeInt gives the big-endian length prefix: a 27-byte payload is sent as 00 00 00
            // 1B followed by the 27 bytes.
            out.writeInt(payload.size)
            out.write(payload)
            out.flush()
            withTimeoutOrNull(SEND_TIMEOUT_MS) { pendingResponses.receive() }
                ?: errorResponse("Таймаут ожидания ответа")
        } catch (e: Throwable) {
            e.printStackTrace()
            errorResponse("TCP error: ${e.localizedMessage}")
        }
    }

    /**
     * manuallyClosed is set first, so a running reconnect loop stops at its next check.
     */
    fun disconnect() {
        manuallyClosed = true
        reconnectJob?.cancel()
        reconnectJob = null
        disconnectInternal()
    }

    private fun disconnectInternal() {
        // Cleared before the socket closes, so readLoop, which fails on the close, sees
        // wasConnected false and schedules no reconnect.
        connected = false
        readJob?.cancel()
        readJob = null
        try { input?.close() } catch (_: Throwable) { }
        try { output?.close() } catch (_: Throwable) { }
        try { socket?.close() } catch (_: Throwable) { }
        socket = null
        input = null
        output = null
        // A request still waiting on the closed connection is answered now, not at its timeout.
        pendingResponses.trySend(errorResponse("Not connected"))
    }

    private suspend fun readLoop() {
        // The streams and socket of this connection are captured, so a later reconnect does not
        // change what this loop reads or compares.
        val inp = input ?: return
        val sock = socket
        try {
            while (connected) {
                val length = inp.readInt()
                // A length of 0 or less, or over 10,000,000 bytes, ends the loop the same way a
                // read error does.
                if (length <= 0 || length > 10_000_000) break
                val payload = ByteArray(length)
                inp.readFully(payload)
                val text = String(payload, Charsets.UTF_8)
                val msg = json.decodeFromString(WsMessage.serializer(), text)
                when (msg.type) {
                    "response" -> {
                        // Кладём в отдельный канал для send()
                        pendingResponses.trySend(msg)
                    }
                    "new_message", "dialog_updated" -> {
                        _incomingFlow.emit(msg)
                    }
                    else -> {
                        // Any other type is also handed to a waiting request as its reply.
                        pendingResponses.trySend(msg)
                    }
                }
            }
        } catch (_: Throwable) { }
        val wasConnected = connected
        // A request still waiting on a connection that dropped, and that no newer one has
        // replaced, is answered now, not at its timeout.
        if (wasConnected && sock === socket) pendingResponses.trySend(errorResponse("Not connected"))
        connected = false
        if (wasConnected && !manuallyClosed) {
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        // Without a token from an earlier connect there is nothing to reconnect with.
        val token = currentToken ?: return
        // Only one reconnect loop runs at a time.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var delayMs = RECONNECT_BASE_DELAY
            while (true) {
                if (manuallyClosed) return@launch
                delay(delayMs)
                // Checked again after the wait, so a disconnect() during the delay stops the loop
                // before it connects.
                if (manuallyClosed) return@launch
                val ok = connectAndSubscribe(token)
                if (ok) break
                delayMs = (delayMs * 2).coerceAtMost(RECONNECT_MAX_DELAY)
            }
            // Once subscribed again, collectors get a dialog_updated event, since events sent
            // while the connection was down were not received.
            _incomingFlow.emit(WsMessage(type = "dialog_updated"))
        }
    }

    /**
     * Shaped like a server reply with success false, so callers tell failures apart by success
     * alone, without catching exceptions.
     */
    private fun errorResponse(text: String) = WsMessage(
        type = "response",
        success = false,
        message = text
    )
}
