package com.example.messapp

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Офлайн-первый репозиторий переписки. История читается из локальной базы
 * (см. [LocalDb]); сеть лишь пополняет её и отдаёт исходящие, которые потом
 * тоже оседают в базе.
 *
 *  - быстрый показ: [observe]/[previewFor] — мгновенно из локальной базы;
 *  - свежесть: [sync] — добирает с сервера всё новее курсора, [syncOutdated] — для диалогов,
 *    у которых появилось что-то новее локального (по словам списка диалогов);
 *  - репозиторий слушает входящие пуши через [MessagingClient.incomingFlow]. [ensureReady] —
 *    только гарантировать, что соединение подключено.
 */
object ChatRepository {

    private const val TAG = "ChatRepo"

    /** Сообщения какого диалога изменились (вставлено/обновлено) — для живого обновления UI. */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val changes: SharedFlow<String> = _changes.asSharedFlow()

    private var appContext: Context? = null
    private var db: LocalDb? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false
    // Held by every sync, so that two syncs of a dialog never race on its rows and cursor.
    private val syncMutex = Mutex()

    /** Поднять локальную базу и подписаться на входящие пуши. Идемпотентно. */
    @Synchronized
    fun init(context: Context) {
        appContext = context.applicationContext
        // The database is created once. The context is refreshed on every call.
        if (db == null) db = LocalDb.create(appContext!!)
        // Ensures a single push collector however often init is called.
        if (!started) {
            started = true
            listenForPushes()
        }
    }

    /**
     * Гарантирует соединение с сервером (подключается, если ещё нет)
     * и готовность базы к синхронизации. true — можно ходить в сеть.
     */
    suspend fun ensureReady(context: Context): Boolean {
        init(context)
        val session = SessionManager(context.applicationContext)
        val token = session.getToken()
        // Without a token there is no connection attempt.
        if (token.isNullOrBlank()) return false
        if (!MessagingClient.isConnected()) {
            if (!MessagingClient.connectAndSubscribe(token, session.getFcmToken())) return false
        }
        return true
    }

    private fun dao(): LocalMessageDao = db?.messages()
        ?: error("ChatRepository.init(context) не вызван")

    /**
     * Lowercased and trimmed, so cursor keys and rows match regardless of case. Blank becomes
     * null.
     */
    internal fun myUsername(): String? =
        appContext?.let { SessionManager(it).getUsername() }?.trim()?.lowercase()?.ifBlank { null }

    private fun cursorPrefs() =
        appContext!!.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)

    /**
     * For example, me "alice" and peer "bob" give "cursor_alice_bob", one cursor per account and
     * dialog.
     */
    private fun cursorKey(me: String, peer: String) = "cursor_${me}_$peer"

    /** Живой поток сообщений диалога из локальной базы (UI обновляется сам при любых изменениях). */
    fun observe(peer: String): Flow<List<LocalMessage>> {
        val me = myUsername() ?: return flowOf(emptyList())
        return dao().observe(me, peer)
    }

    /** Превью последнего локального сообщения (мгновенно, без сети). null — в локальной базе пусто. */
    suspend fun previewFor(peer: String): String? {
        val me = myUsername() ?: return null
        val last = dao().last(me, peer) ?: return null
        // An image takes precedence over text in the preview.
        return if (!last.imageUrl.isNullOrBlank()) "📷 Фото" else last.text
    }

    /** Дополняет список диалогов локальным превью (свежее — поверх серверного). */
    suspend fun withLocalPreviews(dialogs: List<DialogInfo>): List<DialogInfo> =
        dialogs.map { d -> if (d.isGroup) d else previewFor(d.username)?.let { d.copy(lastMessage = it) } ?: d }

    /**
     * Добирает с сервера сообщения диалога новее локального курсора и кладёт в локальную базу.
     */
    suspend fun sync(peer: String) {
        syncMutex.withLock { syncLocked(peer) }
    }

    /**
     * Освежает все диалоги, у которых по словам списка появилось что-то новее локального.
     */
    suspend fun syncOutdated(dialogs: List<DialogInfo>) {
        val me = myUsername() ?: return
        dialogs.forEach { d ->
            if (d.isGroup) return@forEach
            val local = dao().last(me, d.username)
            // Syncs when nothing is stored locally or the dialog list reports a newer timestamp.
            if (local == null || local.timestamp < d.lastTimestamp) {
                // A failure in one dialog does not stop the rest.
                runCatching { sync(d.username) }
            }
        }
    }

    /** Освежает все диалоги из локальной базы. */
    internal suspend fun syncAllKnown() {
        val me = myUsername() ?: return
        dao().peers(me).forEach { peer -> runCatching { sync(peer) } }
    }

    private suspend fun syncLocked(peer: String): Boolean {
        val me = myUsername() ?: return false
        val token = appContext?.let { SessionManager(it).getToken() }
        if (token.isNullOrBlank()) return false
        val prefs = cursorPrefs()
        // 0 means no cursor yet, so the whole history is requested.
        val cursor = prefs.getLong(cursorKey(me, peer), 0L)
        val resp = MessagingClient.send(
            WsMessage(type = "get_messages", token = token, toUser = peer, afterId = cursor)
        )
        // On a failed response the cursor stays put, and the same range is requested again next
        // time.
        if (resp.success != true) return false
        // Ascending by id, so the database fills in server order. Messages without an id sort last
        // and are skipped below.
        val list = (resp.messages ?: emptyList()).sortedBy { it.id ?: Long.MAX_VALUE }
        var changed = false
        var maxId = cursor
        for (cm in list) {
            val mid = cm.id ?: continue
            if (ingest(me, peer, cm, mid)) changed = true
            if (mid > maxId) maxId = mid
        }
        // The cursor moves past every received id, duplicates included, so the next request starts
        // after them. It never moves backwards, and an empty list leaves it unchanged.
        if (maxId > cursor) prefs.edit().putLong(cursorKey(me, peer), maxId).apply()
        // tryEmit never suspends. With 32 values already buffered for a slow collector, this
        // notice is dropped.
        if (changed) _changes.tryEmit(peer)
        return true
    }

    /** Кладёт серверное сообщение в локальную базу, если такого ещё нет (дедуп по serverId). */
    private suspend fun ingest(me: String, peer: String, cm: ChatMessage, mid: Long): Boolean {
        val dao = dao()
        // Dedup by serverId, so repeated syncs and own messages already inserted by sendText are
        // not stored twice.
        if (dao.count(me, peer, mid) > 0) return false
        return dao.insert(
            LocalMessage(
                owner = me,
                peer = peer,
                serverId = mid,
                fromUser = cm.fromUser,
                text = cm.text,
                imageUrl = cm.imageUrl,
                timestamp = cm.timestamp,
                replyToId = cm.replyToId,
                replyToText = cm.replyToText,
                replyToUser = cm.replyToUser,
                replyToDisplayName = cm.replyToDisplayName,
                replyToImageUrl = cm.replyToImageUrl,
            )
        ) != -1L
    }

    data class SendResult(val ok: Boolean, val error: String? = null)

    /** Отправляет текст: ушло на сервер → тут же в локальную базу (исходящее). */
    suspend fun sendText(peer: String, text: String, replyToId: Long? = null): SendResult {
        val me = myUsername() ?: return SendResult(false, "Нет активной сессии")
        val token = appContext?.let { SessionManager(it).getToken() }
        if (token.isNullOrBlank()) return SendResult(false, "Сессия истекла")
        // A failed sync does not block sending.
        sync(peer)
        val resp = MessagingClient.send(
            WsMessage(type = "send_message", token = token, toUser = peer, text = text, replyToId = replyToId)
        )
        if (resp.success != true) return SendResult(false, resp.message ?: "Ошибка отправки")
        val sent = resp.chatMessage
        // Without a server id no local row is written, yet the send is still reported as
        // successful.
        if (sent == null || sent.id == null) return SendResult(true)
        dao().insert(
            LocalMessage(
                owner = me,
                peer = peer,
                serverId = sent.id,
                fromUser = me,
                text = text,
                imageUrl = null,
                timestamp = sent.timestamp,
                replyToId = sent.replyToId,
                replyToText = sent.replyToText,
                replyToUser = sent.replyToUser,
                replyToDisplayName = sent.replyToDisplayName,
                replyToImageUrl = sent.replyToImageUrl,
            )
        )
        // отметка, что диалог обновился
        _changes.tryEmit(peer)
        return SendResult(true)
    }

    /**
     * Все входящие пуши: new_message — досинхронизировать 1-в-1 чат;
     * dialog_updated — освежить известные нам диалоги.
     */
    private fun listenForPushes() {
        scope.launch {
            MessagingClient.incomingFlow.collect { msg ->
                when (msg.type) {
                    "new_message" -> {
                        val cm = msg.chatMessage ?: return@collect
                        if (cm.groupId != null) return@collect  // групповые не хранятся локально
                        val me = myUsername() ?: return@collect
                        // The dialog is keyed by the other side, so a message sent by me from
                        // elsewhere files under its recipient.
                        val peer = if (cm.fromUser == me) cm.toUser else cm.fromUser
                        // A child launch keeps collection free for the next push. runCatching
                        // keeps a failing sync from cancelling the collecting coroutine.
                        if (!peer.isNullOrBlank()) launch { runCatching { sync(peer) } }
                    }
                    "dialog_updated" -> launch { runCatching { syncAllKnown() } }
                }
            }
        }
    }
}
