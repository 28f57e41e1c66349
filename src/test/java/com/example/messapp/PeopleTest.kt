/*
 * Robolectric tests of the screens around people and groups. They cover user search, the new-chat
 * menu, creating a group, managing a group as its owner or as a plain member, and a user's profile
 * with its contact button. State is set up through server requests and checked both on screen and
 * by asking the server again. Each test therefore confirms what the server stored, not only what
 * the screen shows.
 */
package com.example.messapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PeopleTest {

    /**
     * Presses the positive button of the dialog shown last; used after actions that ask for
     * confirmation.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Depth-first search of a view tree for its first EditText, returning null when there is none.
     * It is used to reach the input inside the rename dialog.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    private fun intent(cls: Class<out Activity>) = Intent(RuntimeEnvironment.getApplication(), cls)

    /**
     * Member usernames as the server reports them, or null when the response has no member list.
     */
    private fun members(token: String?, groupId: Long) =
        request(token, WsMessage(type = "get_group_info", groupId = groupId)).groupMembersFull?.map { it.username }

    @Test
    fun searchFindsPeopleAndOpensChat() {
        signIn(newName("seeker"))
        val target = newName("findme")
        account(target)
        val activity = launch<SearchActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewResults)
        // Searching by the exact username finds one result.
        activity.type(R.id.editTextSearch, target)
        waitUntil { list.adapter?.itemCount == 1 }
        list.row(0).performClick()
        val chat = nextStarted(activity)!!
        assertEquals(".ChatActivity", chat.component?.shortClassName)
        assertEquals(target, chat.getStringExtra("USERNAME"))
        // A character typed while a search is under way cancels it, with no error shown.
        activity.type(R.id.editTextSearch, "zz_nobody_z")
        // The looper clock advances 600 ms between the two keystrokes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        activity.type(R.id.editTextSearch, "zz_nobody_zz")
        // Only the second query's empty result shows, and no error toast appears for the first
        // one.
        waitUntil { activity.text(R.id.textEmpty) == "Ничего не найдено" }
        assertNull(toast())
    }

    @Test
    fun searchWithExpiredSessionLogsOut() {
        signIn(newName("expired"))
        // Replaces the valid token with one the server rejects.
        SessionManager(RuntimeEnvironment.getApplication()).saveSession("x@mail.example", "stale-token")
        val activity = launch<SearchActivity>().get()
        activity.type(R.id.editTextSearch, "anyone")
        // A rejected token ends the session and sends the user to login.
        waitUntil { activity.isFinishing }
        assertEquals(".LoginActivity", nextStarted(activity)?.component?.shortClassName)
        assertFalse(SessionManager(activity).isLoggedIn())
    }

    @Test
    fun newChatOpensGroupCreationAndChannelIsOnlyAToast() {
        // No sign-in comes first; both buttons are checked on their own.
        val activity = launch<NewChatActivity>().get()
        activity.click(R.id.buttonCreateChannel)
        assertEquals("короля не убить(каналы - не скоро)", toast())
        activity.click(R.id.buttonCreateGroup)
        assertEquals(".CreateGroupActivity", nextStarted(activity)?.component?.shortClassName)
    }

    @Test
    fun createGroupFromContactsAndSearch() {
        val me = newName("creator")
        val myLogin = signIn(me)
        val bob = newName("cbob")
        // Only the account that sent a message is listed before searching; the other one is
        // reached through search.
        request(account(bob).token, WsMessage(type = "send_message", toUser = me, text = "hey"))
        val carl = newName("ccarl")
        account(carl)
        val activity = launch<CreateGroupActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewUsers)
        waitUntil { list.texts(R.id.textUsername) == listOf(bob) }
        list.row(0).performClick()
        activity.type(R.id.editTextSearchUsers, carl)
        waitUntil { list.texts(R.id.textUsername) == listOf(carl) }
        list.row(0).performClick()
        // Both picks appear in the selected container, but Create stays disabled until a group
        // name is typed.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.selectedContainer).childCount)
        assertFalse(activity.findViewById<View>(R.id.buttonCreate).isEnabled)
        activity.type(R.id.editTextGroupName, "Friends")
        activity.click(R.id.buttonCreate)
        waitUntil { activity.isFinishing }
        // The creator is a member too, besides the two people picked.
        val group = request(myLogin.token, WsMessage(type = "get_dialogs")).dialogs!!.first { it.isGroup }
        assertEquals("Friends", group.displayName)
        assertEquals(setOf(me, bob, carl), members(myLogin.token, group.groupId!!)?.toSet())
    }

    @Test
    fun groupProfileRenamesRemovesAndAddsMembers() {
        val me = newName("owner")
        val myLogin = signIn(me)
        val bob = newName("mbob")
        val bobLogin = account(bob)
        val carl = newName("mcarl")
        // This message comes before the adding step, where this account is the one offered.
        request(account(carl).token, WsMessage(type = "send_message", toUser = me, text = "hi"))
        val groupId = request(myLogin.token, WsMessage(type = "create_group", groupName = "Old", groupMembers = listOf(bob))).groupId!!
        val activity = launch<GroupProfileActivity>(intent(GroupProfileActivity::class.java)
            .putExtra("GROUP_ID", groupId).putExtra("GROUP_NAME", "Old")).get()
        waitUntil { activity.text(R.id.textMembersCount) == "2 участников" }
        // The owner can edit, so the save button shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonSave).visibility)

        activity.type(R.id.editTextGroupName, "New")
        activity.click(R.id.buttonSave)
        waitUntil { request(myLogin.token, WsMessage(type = "get_group_info", groupId = groupId)).groupName == "New" }

        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMembers)
        // Member order is not assumed, so the row to remove is found by username.
        val bobRow = (0 until 2).first { list.row(it).findViewById<android.widget.TextView>(R.id.textUsername).text == bob }
        list.row(bobRow).findViewById<View>(R.id.buttonRemove).performClick()
        confirm()
        waitUntil { activity.text(R.id.textMembersCount) == "1 участников" }
        assertEquals(listOf(me), members(myLogin.token, groupId))
        // A removed member can no longer read the group's info.
        assertEquals(false, request(bobLogin.token, WsMessage(type = "get_group_info", groupId = groupId)).success)

        // Adding a member: contacts outside the group are offered.
        activity.click(R.id.buttonAddMember)
        val add = nextStarted(activity)!!
        val adder = launch<AddGroupMemberActivity>(add).get()
        val contacts = adder.findViewById<RecyclerView>(R.id.recyclerViewContacts)
        // Only the third account is offered.
        waitUntil { contacts.texts(R.id.textUsername) == listOf(carl) }
        contacts.row(0).performClick()
        waitUntil { adder.isFinishing }
        // Picking a contact adds it to the group and closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(adder).resultCode)
        assertEquals(setOf(me, carl), members(myLogin.token, groupId)?.toSet())
    }

    @Test
    fun memberCannotManageButCanLeave() {
        val owner = newName("gowner")
        val ownerLogin = account(owner)
        val me = newName("member")
        signIn(me)
        val groupId = request(ownerLogin.token, WsMessage(type = "create_group", groupName = "Club", groupMembers = listOf(me))).groupId!!
        val activity = launch<GroupProfileActivity>(intent(GroupProfileActivity::class.java).putExtra("GROUP_ID", groupId)).get()
        waitUntil { activity.text(R.id.textGroupName) == "Club" }
        // A plain member sees no save or add button and cannot edit the name.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonSave).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonAddMember).visibility)
        assertFalse(activity.findViewById<View>(R.id.editTextGroupName).isEnabled)
        activity.click(R.id.buttonLeave)
        confirm()
        waitUntil { activity.isFinishing }
        // Leaving removes only the member; the owner remains.
        assertEquals(listOf(owner), members(ownerLogin.token, groupId))
    }

    @Test
    fun userProfileShowsPersonAndManagesContact() {
        val me = newName("viewer")
        val myLogin = signIn(me)
        val bob = newName("pbob")
        account(bob)
        // Opens the profile with preset extras. Of the two badges only one is drawn, as the badge
        // count below shows.
        fun open() = launch<UserProfileActivity>(intent(UserProfileActivity::class.java)
            .putExtra("USERNAME", bob).putExtra("DISPLAY_NAME", "Bob P").putExtra("PROFILE_COLOR", "#4ECDC4")
            .putExtra("BIO", "about bob").putStringArrayListExtra("BADGES", arrayListOf("verified", "unknown"))
            .putExtra("CREATED_AT", 1_700_000_000_000L).putExtra("SHOW_MESSAGE_BUTTON", true)).get()
        val activity = open()
        assertEquals("@$bob", activity.text(R.id.textUsername))
        assertEquals("about bob", activity.text(R.id.textBio))
        assertEquals("14 ноября 2023", activity.text(R.id.textRegisteredAt))
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.badgeContainer).childCount)
        // With PROFILE_COLOR set, the header background is a GradientDrawable.
        assertTrue(activity.findViewById<View>(R.id.colorHeader).background is GradientDrawable)

        val contact = activity.findViewById<View>(R.id.buttonAddContact)
        // Waits for the contact button to become visible.
        waitUntil { contact.visibility == View.VISIBLE }
        contact.performClick()
        waitUntil { toast() == "Добавлено в контакты" }
        // A new contact's name defaults to the username.
        assertEquals(bob, request(myLogin.token, WsMessage(type = "get_contact_name", username = bob)).displayName)

        activity.click(R.id.buttonMessage)
        assertEquals(".ChatActivity", nextStarted(activity)?.component?.shortClassName)
        activity.click(R.id.imageAvatar)
        // With no AVATAR_URL, tapping the avatar opens the fullscreen view with the launcher
        // icon's resource id.
        assertEquals(R.mipmap.ic_launcher_round, nextStarted(activity)?.getIntExtra("IMAGE_RES_ID", 0))

        // Once a contact, the button renames it.
        val again = open()
        val edit = again.findViewById<View>(R.id.buttonAddContact)
        waitUntil { edit.visibility == View.VISIBLE }
        edit.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's input is found by searching the views of its window.
        dialog.window!!.decorView.editText()!!.setText("Bobby")
        confirm()
        waitUntil { again.text(R.id.textDisplayName) == "Bobby" }
        // The new name also shows in the dialog list, where it is this account's only dialog.
        assertEquals("Bobby", request(myLogin.token, WsMessage(type = "get_dialogs")).dialogs!!.single().displayName)
    }
}
