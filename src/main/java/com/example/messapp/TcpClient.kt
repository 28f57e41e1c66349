/*
 * Opens a TLS connection to one host and port and exchanges framed JSON messages over it, one
 * request and one reply per call. connect puts a plain socket under TLS and checks the hostname
 * before storing the socket and its data streams in fields. send needs those fields, so it only
 * works after a successful connect. Each frame is a 4-byte big-endian length followed by that many
 * UTF-8 JSON bytes. Failures come back as false or as a failure WsMessage and are never thrown,
 * and close clears the fields so a later send reports "Not connected".
 */
package com.example.messapp

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class TcpClient(
    private val host: String = "messapp.example",
    private val port: Int = 8443
) {
    private var socket: SSLSocket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Обычный сокет
            val rawSocket = Socket()
            rawSocket.keepAlive = true
            // The connect attempt gives up after 5000 milliseconds.
            rawSocket.connect(InetSocketAddress(host, port), 5000)

            // Оборачиваем в TLS
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // The last argument (true) makes closing the TLS socket also close rawSocket
            // underneath.
            val ssl = factory.createSocket(rawSocket, host, port, true) as SSLSocket

            // A timeout of zero makes reads block with no limit, so send waits as long as the
            // server takes to reply.
            ssl.soTimeout = 0
            ssl.startHandshake()

            // The raw SSLSocket does not check that the certificate belongs to the host
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                ssl.close()
                throw SSLPeerUnverifiedException("Hostname verification failed")
            }

            socket = ssl
            input = DataInputStream(ssl.getInputStream())
            output = DataOutputStream(ssl.getOutputStream())

            true
        } catch (e: Exception) {
            Log.e("TcpClient", "TLS connect failed: ${e.message}", e)
            e.printStackTrace()
            // The fields stay null on failure, so a later send fails with "Not connected".
            false

        }
    }

    suspend fun send(message: WsMessage): WsMessage = withContext(Dispatchers.IO) {
        try {
            val out = output ?: throw IllegalStateException("Not connected")
            val `in` = input ?: throw IllegalStateException("Not connected")

            val jsonString = json.encodeToString(WsMessage.serializer(), message)
            val bytes = jsonString.toByteArray(Charsets.UTF_8)
            // The prefix counts UTF-8 bytes, not characters, so "é" counts as 2.
            out.writeInt(bytes.size)
            out.write(bytes)
            out.flush()

            // Читаем ответ
            val length = `in`.readInt()
            // A negative prefix is rejected here, before any bytes are read for the body.
            if (length < 0) throw IOException("Invalid frame length: $length")
            val buffer = readFrame(`in`, length)

            val responseJson = String(buffer, Charsets.UTF_8)
            json.decodeFromString(WsMessage.serializer(), responseJson)

        } catch (e: Exception) {
            e.printStackTrace()
            // Every error, including a missing connection, becomes a response with success false
            // instead of propagating.
            WsMessage(
                type = "response",
                success = false,
                message = "Ошибка TCP: ${e.localizedMessage}"
            )
        }
    }


    /**
     * read may return fewer bytes than asked, so the loop repeats until length bytes arrive; for
     * example, a length of 20000 can be read as 8192, 8192 and 3616. The initial buffer capacity
     * is capped at 8192.
     */
    private fun readFrame(source: DataInputStream, length: Int): ByteArray {
        val collected = ByteArrayOutputStream(minOf(length, 8192))
        val chunk = ByteArray(8192)
        var remaining = length
        while (remaining > 0) {
            val n = source.read(chunk, 0, minOf(chunk.size, remaining))
            if (n < 0) throw EOFException("Connection closed before frame was complete")
            collected.write(chunk, 0, n)
            remaining -= n
        }
        return collected.toByteArray()
    }

    fun close() {
        try {
            input?.close()
            output?.close()
            socket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The fields are cleared in finally, so they are reset even when a close call throws.
            socket = null
            input = null
            output = null
        }
    }
}
