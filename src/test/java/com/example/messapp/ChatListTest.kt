/*
 * Robolectric tests of the chat list screen. They cover loading dialogs and reloading them on a
 * push, opening a chat, the empty state and its buttons, each menu action, and the redirect when
 * nobody is signed in.
 */
package com.example.messapp

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ChatListTest {

    @Test
    fun listsDialogsReloadsOnPushAndOpensChat() {
        val me = newName("list")
        signIn(me)
        val bob = newName("bob")
        val bobToken = account(bob).token
        // Sent before the screen opens, so the first load already has one dialog with the sender.
        request(bobToken, WsMessage(type = "send_message", toUser = me, text = "first"))
        val activity = launch<ChatListActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewDialogs)
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(bob), list.texts(R.id.textUsername))
        // A new message pushed by the server reloads the list.
        request(bobToken, WsMessage(type = "send_message", toUser = me, text = "second"))
        // There is still one row: the same dialog now shows the newer last message.
        waitUntil { list.texts(R.id.textLastMessage) == listOf("second") }

        list.row(0).performClick()
        val intent = nextStarted(activity)!!
        assertEquals(".ChatActivity", intent.component?.shortClassName)
        assertEquals(bob, intent.getStringExtra("USERNAME"))
        // A one-to-one chat is opened with GROUP_ID -1 and IS_GROUP false, the values ChatActivity
        // treats as no group.
        assertEquals(-1L, intent.getLongExtra("GROUP_ID", 0))
        assertFalse(intent.getBooleanExtra("IS_GROUP", true))
    }

    @Test
    fun showsEmptyTextAndOpensSearchAndNewChat() {
        signIn(newName("empty"))
        val activity = launch<ChatListActivity>().get()
        // With no dialogs, the empty-state text becomes visible.
        waitUntil { activity.findViewById<View>(R.id.textEmpty).visibility == View.VISIBLE }
        activity.click(R.id.buttonSearch)
        assertEquals(".SearchActivity", nextStarted(activity)?.component?.shortClassName)
        activity.click(R.id.fabNewChat)
        assertEquals(".NewChatActivity", nextStarted(activity)?.component?.shortClassName)
    }

    @Test
    fun menuOpensProfileAndSettingsTogglesThemeAndLogsOut() {
        signIn(newName("menu"))
        val activity = launch<ChatListActivity>().get()
        // Opens the popup and calls its click listener directly with the item of the given id.
        fun choose(id: Int) {
            activity.click(R.id.buttonMenu)
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        }
        // As the asserts show, item 1 opens the profile, 3 opens settings, 2 switches to the dark
        // theme, and 4 logs out and returns to login.
        choose(1)
        assertEquals(".ProfileActivity", nextStarted(activity)?.component?.shortClassName)
        choose(3)
        assertEquals(".SettingsActivity", nextStarted(activity)?.component?.shortClassName)
        choose(2)
        assertTrue(SessionManager(activity).isDarkTheme())
        choose(4)
        assertFalse(SessionManager(activity).isLoggedIn())
        assertEquals(".LoginActivity", nextStarted(activity)?.component?.shortClassName)
        // A request still pending then doesn't reconnect as the user who left.
        val late = runBlocking { MessagingClient.send(WsMessage(type = "get_dialogs", token = "old")) }
        assertEquals("Not connected", late.message)
        // The client also stays disconnected after that request.
        assertFalse(MessagingClient.isConnected())
    }

    @Test
    fun withoutSessionGoesToLogin() {
        // Nobody is signed in here, so the screen moves to login and the stored is_logged_in flag
        // stays false.
        val activity = launch<ChatListActivity>().get()
        waitUntil { activity.isFinishing }
        assertEquals(".LoginActivity", nextStarted(activity)?.component?.shortClassName)
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("auth", 0).getBoolean("is_logged_in", false))
    }
}
