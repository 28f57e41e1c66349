/*
 * Exercises ChatRepository and MessagingClient against the shared server. Messages from a second
 * account are pulled by sync into the local store, and stored reads that store as the first value
 * of observe. The repository keeps a cursor for each pair of users in the chat_sync preferences
 * and is expected to fetch only newer messages. MessagingClient separates answers to its own
 * requests from pushes on incomingFlow and shares one connection among concurrent callers. Each
 * test runs ChatRepository.init after signing in.
 */
package com.example.messapp

import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun stored(peer: String) = runBlocking { ChatRepository.observe(peer).first() }

    @Test
    fun syncFollowsCursorSkipsDuplicatesAndFeedsPreviews() {
        val me = newName("sync")
        signIn(me)
        ChatRepository.init(app)
        val bob = newName("sbob")
        val bobToken = account(bob).token
        val first = request(bobToken, WsMessage(type = "send_message", toUser = me, text = "one")).chatMessage!!
        // The second message replies to the first, so its stored row should carry the first
        // message's text.
        val second = request(bobToken, WsMessage(type = "send_message", toUser = me, text = "two", replyToId = first.id)).chatMessage!!
        runBlocking { ChatRepository.sync(bob) }
        assertEquals(listOf(first.id, second.id), stored(bob).map { it.serverId })
        assertEquals("one", stored(bob)[1].replyToText)
        // The cursor ends at the newest id seen, here second.id.
        assertEquals(second.id, app.getSharedPreferences("chat_sync", 0).getLong("cursor_${me}_$bob", 0))

        // The row count has to stay 2 whether the server returns nothing or repeats old rows.
        runBlocking { ChatRepository.sync(bob) }
        assertEquals(2, stored(bob).size)
        assertEquals("two", runBlocking { ChatRepository.previewFor(bob) })

        // A picture-only message: empty text with an image attached.
        request(bobToken, WsMessage(type = "send_message", toUser = me, text = "", imageBase64 = "AAAA"))
        // Bob's last time lies a minute ahead of anything stored, so his dialog counts as outdated
        // and is fetched; the group entry has time 0.
        val dialogs = listOf(
            DialogInfo(bob, "Bob", "server text", System.currentTimeMillis() + 60_000),
            DialogInfo("group_1", "Group", "group text", 0, groupId = 1, isGroup = true)
        )
        runBlocking { ChatRepository.syncOutdated(dialogs) }
        assertEquals(3, stored(bob).size)
        // Bob's preview is replaced by the local last message, shown as the photo label, while the
        // group keeps its server text.
        assertEquals(listOf("📷 Фото", "group text"), runBlocking { ChatRepository.withLocalPreviews(dialogs) }.map { it.lastMessage })
    }

    @Test
    fun sentTextIsStoredOnceAndPushesSyncIncoming() {
        val me = newName("send")
        signIn(me)
        ChatRepository.init(app)
        val bob = newName("pbob")
        val bobToken = account(bob).token
        val result = runBlocking { ChatRepository.sendText(bob, "mine") }
        assertTrue(result.ok)
        // The server's push for the same message must not add a second row.
        request(bobToken, WsMessage(type = "send_message", toUser = me, text = "theirs"))
        // The server pushes each message to both sender and recipient, so "mine" comes back as a
        // push too; after two rows appear, the sleep gives a late duplicate time to show.
        waitUntil { stored(bob).size == 2 }
        Thread.sleep(300)
        assertEquals(listOf("mine", "theirs"), stored(bob).map { it.text })
        assertEquals(me, stored(bob)[0].fromUser)

        // The server refuses an unknown recipient, and sendText reports that as not ok.
        assertFalse(runBlocking { ChatRepository.sendText("no_such_user", "x") }.ok)
    }

    @Test
    fun clientSplitsResponsesFromPushesAndReconnects() {
        val me = newName("client")
        val login = signIn(me, connect = false)
        val pushes = Collections.synchronizedList(mutableListOf<WsMessage>())
        val scope = CoroutineScope(Dispatchers.IO)
        // Collects every push in the background for the whole test.
        scope.launch { MessagingClient.incomingFlow.collect { pushes.add(it) } }
        try {
            // Two screens connecting at once share one connection, so each push comes once.
            val both = runBlocking { List(2) { async(Dispatchers.IO) { MessagingClient.connectAndSubscribe(login.token!!) } }.awaitAll() }
            assertEquals(listOf(true, true), both)
            val bobToken = account(newName("cbob")).token
            request(bobToken, WsMessage(type = "send_message", toUser = me, text = "ping"))
            // The answer has to be the response to this request, not a push that arrived in
            // between.
            val resp = runBlocking { MessagingClient.send(WsMessage(type = "get_dialogs", token = SessionManager(app).getToken())) }
            assertEquals("response", resp.type)
            assertEquals(1, resp.dialogs!!.size)
            waitUntil { pushes.any { it.type == "new_message" && it.chatMessage?.text == "ping" } }
            Thread.sleep(300)
            // Two connect calls still give only one copy of the push.
            assertEquals(1, pushes.count { it.type == "new_message" })

            // Closing the sockets on the server side forces the client to connect again; the test
            // waits for a dialog_updated on the flow and then expects the client to be connected.
            server.dropConnections()
            waitUntil { pushes.any { it.type == "dialog_updated" } }
            assertTrue(MessagingClient.isConnected())
        } finally {
            // Cancelling stops the collector so it does not outlive the test.
            scope.cancel()
        }
    }

    @Test
    fun clientRefusedSubscriptionGivesReason() {
        // Reading server starts it on first use.
        server
        // Closes any connection left by an earlier test, so the refusal comes from this token.
        MessagingClient.disconnect()
        assertFalse(runBlocking { MessagingClient.connectAndSubscribe("bad-token") })
        // With the subscription refused, the client holds no connection and answers locally.
        val resp = runBlocking { MessagingClient.send(WsMessage(type = "get_dialogs", token = "bad-token")) }
        assertEquals(false, resp.success)
        assertEquals("Not connected", resp.message)
    }
}
