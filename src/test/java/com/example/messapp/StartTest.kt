/*
 * Checks where MainActivity sends the user on start: to the intro for a new install or a rejected
 * token, and to the chat list for an accepted one. The file also covers the intro buttons,
 * push-token upload, foreground reporting and the stored theme. routeOf waits until MainActivity
 * finishes and then reads the screen it started.
 */
package com.example.messapp

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun routeOf(activity: MainActivity): String? {
        waitUntil { activity.isFinishing }
        return nextStarted(activity)?.component?.shortClassName
    }

    @Test
    fun newInstallRoutesToIntro() {
        val activity = launch<MainActivity>().get()
        assertEquals(".IntroductoryWindowActivity", routeOf(activity))
        // A first start also has to create the install id.
        assertNotNull(SessionManager(activity).getInstallId())
    }

    @Test
    fun acceptedTokenRoutesToChatsWithProfileStored() {
        val name = newName("route")
        signIn(name)
        // The name is changed on the server after sign-in, so the stored name is stale until
        // MainActivity refreshes it.
        request(SessionManager(RuntimeEnvironment.getApplication()).getToken(),
            WsMessage(type = "update_display_name", displayName = "Route Name"))
        val activity = launch<MainActivity>().get()
        assertEquals(".ChatListActivity", routeOf(activity))
        assertEquals("Route Name", SessionManager(activity).getDisplayName())
    }

    @Test
    fun rejectedTokenClearsSessionAndRoutesToIntro() {
        // signIn also creates the install id, so the intro route below comes from the token the
        // server refuses, not from a new install.
        signIn(newName("reject"), connect = false)
        val session = SessionManager(RuntimeEnvironment.getApplication())
        session.saveSession("x@mail.example", "no-such-token")
        val activity = launch<MainActivity>().get()
        assertEquals(".IntroductoryWindowActivity", routeOf(activity))
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun introOpensRegistrationAndLogin() {
        val activity = launch<IntroductoryWindowActivity>().get()
        activity.click(R.id.buttonRegister)
        assertEquals(".RegistrationActivity", nextStarted(activity)?.component?.shortClassName)
        activity.click(R.id.buttonLogin)
        assertEquals(".LoginActivity", nextStarted(activity)?.component?.shortClassName)
    }

    @Test
    fun pushTokenIsStoredAndSentOnConnect() {
        val name = newName("fcm")
        signIn(name, connect = false)
        // The token arrives before any screen connects; the chat list is expected to send it when
        // it connects.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("push-token-1")
        launch<ChatListActivity>()
        waitUntil { server.fcmTokens[name] == "push-token-1" }
    }

    @Test
    fun appForegroundAndBackgroundReachTheServer() {
        val name = newName("life")
        signIn(name)
        launch<ChatListActivity>()
        waitUntil { MessagingClient.isConnected() }
        // The host moves the whole process between foreground and background.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Dropping to CREATED first turns the next step into a real move to STARTED, whatever
        // state the registry held, so the app sees a start event.
        process.currentState = Lifecycle.State.CREATED
        process.currentState = Lifecycle.State.STARTED
        waitUntil { name in server.foreground }
        // Going back to CREATED is a stop, which should take the user out of the server's
        // foreground set.
        process.currentState = Lifecycle.State.CREATED
        waitUntil { name !in server.foreground }
    }

    @Test
    fun storedThemeSetsNightMode() {
        SessionManager(RuntimeEnvironment.getApplication()).setDarkTheme(true)
        launch<IntroductoryWindowActivity>()
        // The default night mode is process-wide, so the second launch has to reset it to the
        // stored choice.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        SessionManager(RuntimeEnvironment.getApplication()).setDarkTheme(false)
        launch<IntroductoryWindowActivity>()
        assertTrue(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO)
    }
}
