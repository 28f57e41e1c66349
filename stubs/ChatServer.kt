// Stand-in for MessApp's chat server, which can't be had here: a small working replacement written
// from the app's own calls. It keeps everything in memory: TLS on port 8443 with the app's frames
// (4-byte big-endian length + UTF-8 JSON of WsMessage), and HTTPS on port 443 for avatars and
// photos. Start it alone with the README's command; the tests start it in-process.
package com.example.messapp.stubs

import com.example.messapp.ChatMessage
import com.example.messapp.DialogInfo
import com.example.messapp.UserShort
import com.example.messapp.WsMessage
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json

class ChatServer(private val keyStore: String = "stubs/server.p12", private val password: String = "changeit") {

    class User(
        var username: String, val email: String, val password: String, var displayName: String,
        var bio: String = "", var profileColor: String = "#B388FF",
        val createdAt: Long = System.currentTimeMillis(), val badges: MutableList<String> = mutableListOf()
    )

    class Message(
        val id: Long, var fromUser: String, var toUser: String?, val groupId: Long?, val text: String,
        val timestamp: Long, val imageUrl: String?, val replyTo: Message?
    )

    class Group(val id: Long, var name: String, var creator: String, val members: MutableList<String>)

    private class Connection(val output: DataOutputStream) {
        @Volatile var user: String? = null
        fun write(message: WsMessage) = synchronized(this) {
            val bytes = json.encodeToString(WsMessage.serializer(), message).toByteArray(Charsets.UTF_8)
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    /** owner → (username → the name the owner gave that contact) */
    private val contacts = mutableMapOf<String, MutableMap<String, String>>()
    private val messages = mutableListOf<Message>()
    private val groups = mutableListOf<Group>()
    private val pictures = mutableMapOf<String, ByteArray>()
    private val connections = mutableListOf<Connection>()
    private val sockets = mutableListOf<Socket>()
    private var nextId = 1L

    /** Push tokens by username, and who has the app in the foreground. */
    val fcmTokens = mutableMapOf<String, String>()
    val foreground = mutableSetOf<String>()

    fun start(chatPort: Int = 8443, picturePort: Int = 443) {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { ks.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)

        val server = tls.serverSocketFactory.createServerSocket(chatPort)
        thread(isDaemon = true, name = "chat-server") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { serve(socket) }
            }
        }

        val https = HttpsServer.create(InetSocketAddress(picturePort), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { exchange ->
            val bytes = synchronized(this) { pictures[exchange.requestURI.path] }
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "image/jpeg")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
        https.start()
    }

    /** Drops every open connection, as a restart would. */
    @Synchronized
    fun dropConnections() = sockets.toList().forEach { runCatching { it.close() } }

    /** Badges are granted by hand only (a test's own call). */
    @Synchronized
    fun grantBadge(username: String, badge: String) {
        users.first { it.username == username }.badges.add(badge)
    }

    private fun serve(socket: Socket) {
        val connection = Connection(DataOutputStream(socket.getOutputStream()))
        synchronized(this) { connections.add(connection); sockets.add(socket) }
        try {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                val request = json.decodeFromString(WsMessage.serializer(), String(payload, Charsets.UTF_8))
                val pushes = mutableListOf<Pair<String, WsMessage>>()
                val response = synchronized(this) { handle(request, connection, pushes) }
                connection.write(response)
                for ((user, push) in pushes) {
                    synchronized(this) { connections.filter { it.user == user } }.forEach {
                        runCatching { it.write(push) }
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            synchronized(this) { connections.remove(connection); sockets.remove(socket) }
            socket.close()
        }
    }

    private fun ok(message: WsMessage = WsMessage(type = "response")) = message.copy(type = "response", success = true)
    private fun fail(text: String) = WsMessage(type = "response", success = false, message = text)

    private fun user(username: String?) = users.firstOrNull { it.username == username }

    private fun avatarUrl(user: User) =
        "/avatars/${user.username}.jpg".takeIf { pictures.containsKey(it) }

    private fun short(user: User) = UserShort(
        user.username, user.displayName, avatarUrl(user), user.profileColor, user.bio, user.badges.toList(), user.createdAt
    )

    private fun session(user: User) = ok(
        WsMessage(
            type = "response", token = UUID.randomUUID().toString().also { tokens[it] = user },
            username = user.username, displayName = user.displayName, bio = user.bio,
            profileColor = user.profileColor, createdAt = user.createdAt
        )
    )

    private fun chatMessage(m: Message) = ChatMessage(
        fromUser = m.fromUser, toUser = m.toUser, groupId = m.groupId, text = m.text, timestamp = m.timestamp,
        imageUrl = m.imageUrl, fromUserBadges = user(m.fromUser)?.badges?.toList() ?: emptyList(), id = m.id,
        replyToId = m.replyTo?.id, replyToText = m.replyTo?.text, replyToUser = m.replyTo?.fromUser,
        replyToDisplayName = m.replyTo?.let { user(it.fromUser)?.displayName },
        replyToImageUrl = m.replyTo?.imageUrl
    )

    private fun checkUsername(name: String?): String? = when {
        name == null || !name.matches(Regex("^[a-z0-9_]{4,50}$")) -> "Только латиница, цифры и _, от 4 до 50 символов"
        user(name) != null -> "Имя пользователя занято"
        else -> null
    }

    private fun handle(req: WsMessage, connection: Connection, pushes: MutableList<Pair<String, WsMessage>>): WsMessage {
        when (req.type) {
            "register" -> {
                checkUsername(req.username)?.let { return fail(it) }
                if (req.email.isNullOrBlank() || req.password.isNullOrBlank()) return fail("Заполните все поля")
                if (users.any { it.email == req.email }) return fail("Email уже зарегистрирован")
                val user = User(req.username!!, req.email, req.password, req.username)
                users.add(user)
                return session(user)
            }
            "login" -> {
                val user = users.firstOrNull { it.email == req.email && it.password == req.password }
                    ?: return fail("Неверный email или пароль")
                return session(user)
            }
        }
        val me = tokens[req.token] ?: return fail("Требуется авторизация")
        val contactsOfMe = contacts.getOrPut(me.username) { mutableMapOf() }
        fun groupOf(id: Long?) = groups.firstOrNull { it.id == id && me.username in it.members }
        fun notify(group: Group, type: String = "dialog_updated", push: WsMessage = WsMessage(type = type)) =
            group.members.forEach { pushes.add(it to push) }

        when (req.type) {
            "validate_token" -> return ok(
                WsMessage(
                    type = "response", username = me.username, displayName = me.displayName, bio = me.bio,
                    profileColor = me.profileColor, createdAt = me.createdAt, badges = me.badges.toList()
                )
            )
            "subscribe" -> connection.user = me.username
            "register_fcm_token" -> fcmTokens[me.username] = req.fcmToken ?: return fail("Нет токена")
            "app_foreground" -> foreground.add(me.username)
            "app_background" -> foreground.remove(me.username)
            "get_dialogs" -> {
                val people = messages.filter { it.groupId == null && (it.fromUser == me.username || it.toUser == me.username) }
                    .map { if (it.fromUser == me.username) it.toUser!! else it.fromUser }
                    .plus(contactsOfMe.keys).distinct().mapNotNull { user(it) }
                val dialogs = people.map { other ->
                    val last = messages.lastOrNull {
                        it.groupId == null && setOf(it.fromUser, it.toUser) == setOf(me.username, other.username)
                    }
                    DialogInfo(
                        other.username, contactsOfMe[other.username] ?: other.displayName,
                        last?.let { if (it.imageUrl != null) "📷 Фото" else it.text } ?: "", last?.timestamp ?: 0L,
                        avatarUrl = avatarUrl(other), profileColor = other.profileColor, bio = other.bio,
                        badges = other.badges.toList(), createdAt = other.createdAt
                    )
                } + groups.filter { me.username in it.members }.map { g ->
                    val last = messages.lastOrNull { it.groupId == g.id }
                    DialogInfo(
                        "group_${g.id}", g.name, last?.let { if (it.imageUrl != null) "📷 Фото" else it.text } ?: "",
                        last?.timestamp ?: 0L, groupId = g.id, isGroup = true
                    )
                }
                return ok(WsMessage(type = "response", dialogs = dialogs.sortedByDescending { it.lastTimestamp }))
            }
            "get_messages" -> {
                val list = if (req.groupId != null) {
                    groupOf(req.groupId) ?: return fail("Нет такой группы")
                    messages.filter { it.groupId == req.groupId }
                } else {
                    messages.filter {
                        it.groupId == null && setOf(it.fromUser, it.toUser) == setOf(me.username, req.toUser)
                    }
                }
                return ok(WsMessage(type = "response", messages = list.filter { it.id > (req.afterId ?: 0L) }.map(::chatMessage)))
            }
            "send_message" -> {
                val group = req.groupId?.let { groupOf(it) ?: return fail("Нет такой группы") }
                if (group == null && user(req.toUser) == null) return fail("Пользователь не найден")
                val id = nextId++
                val imageUrl = req.imageBase64?.let { base64 ->
                    "/images/$id.jpg".also { pictures[it] = Base64.getDecoder().decode(base64) }
                }
                if (req.text.isNullOrBlank() && imageUrl == null) return fail("Пустое сообщение")
                val message = Message(
                    id, me.username, if (group == null) req.toUser else null, group?.id, req.text ?: "",
                    System.currentTimeMillis(), imageUrl, messages.firstOrNull { it.id == req.replyToId }
                )
                messages.add(message)
                val push = WsMessage(type = "new_message", chatMessage = chatMessage(message))
                if (group != null) notify(group, push = push)
                else setOf(me.username, req.toUser!!).forEach { pushes.add(it to push) }
                return ok(WsMessage(type = "response", chatMessage = chatMessage(message)))
            }
            "search_users" -> {
                val query = req.query?.trim()?.lowercase() ?: ""
                val found = users.filter {
                    it !== me && query.isNotEmpty() &&
                        (query in it.username || query in it.displayName.lowercase())
                }
                return ok(WsMessage(type = "response", users = found.map(::short)))
            }
            "create_group" -> {
                val name = req.groupName?.trim()
                if (name.isNullOrEmpty()) return fail("Введите название группы")
                val members = (listOf(me.username) + (req.groupMembers ?: emptyList()).filter { user(it) != null }).distinct()
                val group = Group(nextId++, name, me.username, members.toMutableList())
                groups.add(group)
                notify(group)
                return ok(WsMessage(type = "response", groupId = group.id, groupName = group.name))
            }
            "get_group_info" -> {
                val group = groupOf(req.groupId) ?: return fail("Нет такой группы")
                return ok(
                    WsMessage(
                        type = "response", groupId = group.id, groupName = group.name, groupCreator = group.creator,
                        groupMembersFull = group.members.mapNotNull { user(it) }.map(::short)
                    )
                )
            }
            "update_group_name", "add_group_member", "remove_group_member" -> {
                val group = groupOf(req.groupId) ?: return fail("Нет такой группы")
                if (group.creator != me.username) return fail("Только создатель группы может это сделать")
                when (req.type) {
                    "update_group_name" -> group.name = req.groupName?.trim()?.ifEmpty { null } ?: return fail("Введите название группы")
                    "add_group_member" -> {
                        if (user(req.username) == null) return fail("Пользователь не найден")
                        if (req.username in group.members) return fail("Уже в группе")
                        group.members.add(req.username!!)
                    }
                    else -> {
                        if (req.username == me.username || !group.members.remove(req.username)) return fail("Нет такого участника")
                        pushes.add(req.username!! to WsMessage(type = "dialog_updated"))
                    }
                }
                notify(group)
            }
            "leave_group" -> {
                val group = groupOf(req.groupId) ?: return fail("Нет такой группы")
                group.members.remove(me.username)
                pushes.add(me.username to WsMessage(type = "dialog_updated"))
                notify(group)
            }
            "get_contact_name" -> return ok(WsMessage(type = "response", displayName = contactsOfMe[req.username]))
            "add_contact" -> {
                val other = user(req.username) ?: return fail("Пользователь не найден")
                contactsOfMe[other.username] = other.displayName
            }
            "update_contact_name" -> {
                if (req.username !in contactsOfMe) return fail("Нет в контактах")
                contactsOfMe[req.username!!] = req.displayName?.trim()?.ifEmpty { null } ?: return fail("Имя не может быть пустым")
            }
            "update_display_name" -> {
                val name = req.displayName?.trim()
                if (name.isNullOrEmpty() || name.length > 50) return fail("Имя от 1 до 50 символов")
                me.displayName = name
            }
            "update_username" -> {
                checkUsername(req.username)?.let { return fail(it) }
                rename(me, req.username!!)
            }
            "update_profile_color" -> {
                if (req.profileColor?.matches(Regex("^#[0-9A-Fa-f]{6}$")) != true) return fail("Неверный цвет")
                me.profileColor = req.profileColor
            }
            "update_bio" -> {
                if ((req.bio?.length ?: 0) > 200) return fail("О себе не длиннее 200 символов")
                me.bio = req.bio ?: ""
            }
            "upload_avatar" -> {
                val bytes = runCatching { Base64.getDecoder().decode(req.avatarBase64) }.getOrNull()
                if (bytes == null || bytes.isEmpty()) return fail("Не удалось прочитать картинку")
                pictures["/avatars/${me.username}.jpg"] = bytes
                return ok(WsMessage(type = "response", avatarUrl = "/avatars/${me.username}.jpg"))
            }
            else -> return fail("Неизвестный запрос: ${req.type}")
        }
        return ok()
    }

    /** A new username carries over everything filed under the old one. */
    private fun rename(user: User, newName: String) {
        val old = user.username
        user.username = newName
        messages.forEach {
            if (it.fromUser == old) it.fromUser = newName
            if (it.toUser == old) it.toUser = newName
        }
        groups.forEach { g ->
            g.members.replaceAll { if (it == old) newName else it }
            if (g.creator == old) g.creator = newName
        }
        contacts.remove(old)?.let { contacts[newName] = it }
        contacts.values.forEach { c -> c.remove(old)?.let { c[newName] = it } }
        pictures.remove("/avatars/$old.jpg")?.let { pictures["/avatars/$newName.jpg"] = it }
        connections.forEach { if (it.user == old) it.user = newName }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }
}

fun main() {
    ChatServer().start()
    println("Chat server stand-in: TLS on 8443, pictures over HTTPS on 443")
    Thread.currentThread().join()
}
