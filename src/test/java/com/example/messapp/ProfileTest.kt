/*
 * Drives the profile, settings and MessApp Plus screens against the shared server. Each test signs
 * in a fresh user and edits through the views. It then checks the result by asking the server
 * (validate_token, search_users) or by reading toasts, dialogs and the intents the screen starts.
 * Server answers arrive on network threads, so every check that depends on one goes through
 * waitUntil. Checks that the screen makes itself are read straight after the click. dialog reads
 * the most recently shown dialog.
 */
package com.example.messapp

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun ownProfileSavesNameUsernameColourBioAndAvatar() {
        val me = newName("prof")
        val login = signIn(me)
        val newUsername = newName("renamed")
        val activity = launch<ProfileActivity>().get()
        val save = activity.findViewById<View>(R.id.buttonSave)
        // Save stays disabled until a field changes.
        assertFalse(save.isEnabled)
        activity.type(R.id.editTextDisplayName, "Новое Имя")
        // The username is typed in capitals but expected back in lowercase, so the screen has to
        // lower the case before sending; the server accepts only a-z, 0-9 and _.
        activity.type(R.id.editTextUsername, newUsername.uppercase())
        // The bio is expected back as "about me", so it is trimmed before it is sent.
        activity.type(R.id.editTextBio, "  about me  ")
        // The second colour swatch is expected to store #FF6B6B.
        activity.findViewById<GridLayout>(R.id.colorGrid).getChildAt(1).performClick()
        assertTrue(save.isEnabled)
        save.performClick()
        waitUntil { toast() == "Сохранено" }
        val profile = request(login.token, WsMessage(type = "validate_token"))
        assertEquals(listOf("Новое Имя", newUsername, "about me", "#FF6B6B"),
            listOf(profile.displayName, profile.username, profile.bio, profile.profileColor))
        assertEquals(newUsername, SessionManager(activity).getUsername())

        activity.pickImage(R.id.buttonPickPhoto)
        waitUntil { toast() == "Аватарка обновлена" }
        val other = account(newName("other"))
        // A second account does the search because the server leaves the searcher out of its own
        // results; avatarUrl is filled only once an avatar is stored under the new username.
        assertNotNull(request(other.token, WsMessage(type = "search_users", query = newUsername)).users!!.single().avatarUrl)
        activity.click(R.id.imageAvatar)
        // nextStarted takes the next intent off Robolectric's queue; startsWith lets the address
        // carry anything after the file name.
        assertTrue(nextStarted(activity)!!.getStringExtra("IMAGE_URL")!!
            .startsWith("https://chat-host.example/avatars/$newUsername.jpg"))
    }

    @Test
    fun ownProfileRefusesBadValues() {
        val taken = newName("taken")
        account(taken)
        signIn(newName("checks"))
        val activity = launch<ProfileActivity>().get()
        // Types all three fields, taps save and returns the latest toast at once, with no waiting.
        fun save(name: String, username: String, bio: String): String? {
            activity.type(R.id.editTextDisplayName, name)
            activity.type(R.id.editTextUsername, username)
            activity.type(R.id.editTextBio, bio)
            activity.click(R.id.buttonSave)
            return toast()
        }
        // These toasts are read without idling the looper, so the screen is expected to reject
        // such values itself, before any server call.
        assertEquals("Только латиница, цифры и _, от 4 до 50 символов", save("Name", "ab", ""))
        assertEquals("Только латиница, цифры и _, от 4 до 50 символов", save("Name", "bad name", ""))
        // An empty username raises no username message here, so these cases reach the name and bio
        // checks; 51 and 201 characters are each one over the limit.
        assertEquals("Имя не длиннее 50 символов", save("x".repeat(51), "", ""))
        assertEquals("Имя не может быть пустым", save("", "", "bio"))
        assertEquals("О себе не длиннее 200 символов", save("Name", "", "b".repeat(201)))
        save("Name", taken, "")
        // Only the server knows that the name is taken, so this answer has to be waited for.
        waitUntil { toast() == "Имя пользователя занято" }
        // After the refusal, save is usable again.
        assertTrue(activity.findViewById<View>(R.id.buttonSave).isEnabled)
    }

    @Test
    fun settingsRefreshesProfileAndBadgesAndSwitchesTheme() {
        val me = newName("settings")
        signIn(me)
        // The badge is granted before the screen opens, so the profile refresh the screen makes is
        // expected to bring exactly one badge.
        server.grantBadge(me, "verified")
        val activity = launch<SettingsActivity>().get()
        // The username comes from the stored session at once, while the badge row fills later.
        assertEquals("@$me", activity.text(R.id.tvUserUsername))
        waitUntil { activity.findViewById<LinearLayout>(R.id.badgeContainer).childCount == 1 }
        assertTrue(activity.text(R.id.tvUserRegisteredAt).startsWith("С нами с "))

        activity.click(R.id.rowAbout)
        assertTrue(dialog().isShowing)
        dialog().dismiss()
        activity.click(R.id.rowPlus)
        assertEquals(".MessAppPlusActivity", nextStarted(activity)?.component?.shortClassName)
        activity.click(R.id.rowBuyBolts)
        assertEquals("bolts", nextStarted(activity)?.getStringExtra("FOCUS"))
        activity.click(R.id.profileCard)
        assertEquals(".ProfileActivity", nextStarted(activity)?.component?.shortClassName)

        activity.click(R.id.rowLogout)
        // Confirms logout in the dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !SessionManager(activity).isLoggedIn() }
        assertEquals(".LoginActivity", nextStarted(activity)?.component?.shortClassName)

        // Setting the switch in code runs its listener, which has to store the choice.
        activity.findViewById<MaterialSwitch>(R.id.swTheme).isChecked = true
        assertTrue(SessionManager(activity).isDarkTheme())
        assertEquals("Тёмная тема", activity.text(R.id.tvThemeLabel))
    }

    @Test
    fun plusShowsInfoAndOpensLink() {
        val activity = launch<MessAppPlusActivity>().get()
        activity.click(R.id.cardBolts)
        assertTrue(dialog().isShowing)
        dialog().dismiss()
        activity.click(R.id.cardPremium)
        assertTrue(dialog().isShowing)
        // The premium dialog is left open; the tap goes straight to the card's view.
        activity.click(R.id.cardMore)
        val link = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://plus-info.example/", link.dataString)
    }
}
