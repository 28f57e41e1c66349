/*
 * Robolectric tests of ChatActivity in a one-to-one chat and in a group. They cover sending, blank
 * input, a reply, a photo, the view from the other member, the emoji panel and opening profiles.
 * The asserts count a date-header row at position 0, so four messages make five rows, while
 * messageTexts lists only the message rows.
 */
package com.example.messapp

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    /**
     * Builds the extras ChatActivity reads; IS_GROUP follows from whether a group id was given.
     */
    private fun chatWith(username: String, displayName: String, groupId: Long = -1L) =
        launch<ChatActivity>(Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("USERNAME", username).putExtra("DISPLAY_NAME", displayName)
            .putExtra("GROUP_ID", groupId).putExtra("IS_GROUP", groupId != -1L)).get()

    private fun RecyclerView.messageTexts() = texts(R.id.textMessage)

    private fun ChatActivity.send(text: String) {
        type(R.id.editTextMessage, text)
        click(R.id.buttonSend)
    }

    /**
     * Long-presses the first row whose text matches. performLongClick must report the press as
     * handled, and the reply preview must show that text.
     */
    private fun ChatActivity.replyTo(list: RecyclerView, text: String) {
        val row = (0 until list.adapter!!.itemCount).first { list.row(it).findViewById<android.widget.TextView>(R.id.textMessage)?.text == text }
        assertTrue(list.row(row).performLongClick())
        assertEquals(View.VISIBLE, findViewById<View>(R.id.replyPreviewLayout).visibility)
        assertEquals(text, this.text(R.id.replyPreviewText))
    }

    @Test
    fun oneToOneTextReplyAndPhotoReachBothSides() {
        val bob = newName("bob")
        val bobLogin = account(bob)
        val me = newName("me")
        val myLogin = signIn(me)
        val activity = chatWith(bob, "Bob")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMessages)

        // Only spaces: trimmed to empty, so nothing is sent and the next message is the first one
        // listed.
        activity.send("   ")
        activity.send("hello bob")
        waitUntil { list.messageTexts() == listOf("hello bob") }
        // Row 0 is the date header.
        assertEquals("Сегодня", list.row(0).findViewById<android.widget.TextView>(R.id.textDate).text)

        // Bob answers; the push brings it into the local store and onto the screen.
        request(bobLogin.token, WsMessage(type = "send_message", toUser = me, text = "hi there"))
        waitUntil { list.messageTexts() == listOf("hello bob", "hi there") }

        // Replies to the peer's message; the reply and a photo follow.
        activity.replyTo(list, "hi there")
        activity.send("reply")
        waitUntil { list.messageTexts().size == 3 }
        // The photo is sent with empty text, so it adds a fifth row whose message text is empty.
        activity.pickImage(R.id.buttonAttach)
        waitUntil { list.adapter!!.itemCount == 5 }
        val photo = list.row(4).findViewById<ImageView>(R.id.imageMessage)
        assertEquals(View.VISIBLE, photo.visibility)
        photo.performClick()
        assertEquals(".FullscreenImageActivity", nextStarted(activity)?.component?.shortClassName)

        // Bob's side, through his own local store.
        useAccount(bob, bobLogin)
        val bobsList = chatWith(me, "Me").findViewById<RecyclerView>(R.id.recyclerViewMessages)
        waitUntil { bobsList.adapter!!.itemCount == 5 }
        val texts = bobsList.messageTexts()
        assertEquals(listOf("hello bob", "hi there", "reply", ""), texts)
        // Row 3 is the reply, and its quote shows the message it answered.
        assertEquals("hi there", bobsList.row(3).findViewById<android.widget.TextView>(R.id.replyText).text)
        assertNotNull(myLogin)
    }

    @Test
    fun groupTextReplyAndPhotoReachTheOtherMember() {
        val bob = newName("gbob")
        val bobLogin = account(bob)
        // A display name is set so the group row can show it instead of the username.
        request(bobLogin.token, WsMessage(type = "update_display_name", displayName = "Bob G"))
        val me = newName("gme")
        val myLogin = signIn(me)
        val groupId = request(myLogin.token, WsMessage(type = "create_group", groupName = "Team", groupMembers = listOf(bob))).groupId!!
        // Group chats are opened with a placeholder username built from the id.
        val activity = chatWith("group_$groupId", "Team", groupId)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMessages)
        // There are two members, the creator and the one added, once the group info has loaded.
        waitUntil { activity.text(R.id.subtitleText) == "2 участников" }

        activity.send("hello team")
        waitUntil { list.messageTexts() == listOf("hello team") }
        request(bobLogin.token, WsMessage(type = "send_message", groupId = groupId, text = "from bob"))
        waitUntil { list.messageTexts() == listOf("hello team", "from bob") }
        // Row 2, after the header and the first message, belongs to the other member and is
        // labelled with his display name.
        assertEquals("Bob G", list.row(2).findViewById<android.widget.TextView>(R.id.textSenderName).text)

        activity.replyTo(list, "from bob")
        activity.send("re bob")
        activity.pickImage(R.id.buttonAttach)
        // Four listed texts mean the reply and the photo have both arrived.
        waitUntil { list.messageTexts().size == 4 }

        // Read back from the server as the other member sees it.
        val seen = request(bobLogin.token, WsMessage(type = "get_messages", groupId = groupId)).messages!!
        assertEquals(listOf("hello team", "from bob", "re bob", ""), seen.map { it.text })
        // The reply points at the message it answered, at index 1.
        assertEquals(seen[1].id, seen[2].replyToId)
        assertNotNull(seen[3].imageUrl)

        activity.click(R.id.topBar)
        val profile = nextStarted(activity)!!
        assertEquals(".GroupProfileActivity", profile.component?.shortClassName)
        assertEquals(groupId, profile.getLongExtra("GROUP_ID", 0))
    }

    @Test
    fun emojiPanelAddsToMessageAndTopBarOpensProfile() {
        signIn(newName("emoji"))
        // The peer here need not exist; only the panel and the top bar are checked.
        val activity = chatWith("someone", "Someone")
        val panel = activity.findViewById<RecyclerView>(R.id.recyclerViewEmoji)
        activity.click(R.id.buttonEmoji)
        assertEquals(View.VISIBLE, panel.visibility)
        // Tapping the first emoji appends it to the empty input.
        panel.row(0).performClick()
        assertEquals("😀", activity.findViewById<EditText>(R.id.editTextMessage).text.toString())
        activity.click(R.id.buttonEmoji)
        assertEquals(View.GONE, panel.visibility)

        activity.click(R.id.topBar)
        val intent = nextStarted(activity)!!
        assertEquals(".UserProfileActivity", intent.component?.shortClassName)
        assertEquals("someone", intent.getStringExtra("USERNAME"))
    }
}
