/*
 * Works as a start screen that picks the first destination. onCreate drops any MessagingClient
 * connection, ensures an install id exists and requests the FCM token. After one second it either
 * validates the saved token over a fresh TcpClient or opens the intro screen. A valid token
 * refreshes the stored profile and leads to the chat list. A rejected token clears the session.
 * Connection failures keep the saved session.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {

    /**
     * Registered in a property initializer, which puts it in place before the activity starts, as
     * the Activity Result API requires. The callback ignores the result.
     */
    private val requestNotifPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val session = SessionManager(this)

        MessagingClient.disconnect()

        session.ensureInstallId()

        fetchFcmToken()

        // After 1000 ms, a session counts only if isLoggedIn() is true and the token is not blank.
        Handler(Looper.getMainLooper()).postDelayed({
            if (session.isLoggedIn() && !session.getToken().isNullOrBlank()) {

                lifecycleScope.launch {
                    val client = TcpClient()
                    try {
                        if (client.connect()) {
                            val resp = client.send(WsMessage(
                                type = "validate_token",
                                token = session.getToken()
                            ))

                            // Only fields present in the response overwrite stored values. Unlike
                            // LoginActivity.saveSession, no defaults are written.
                            if (resp.success == true) {
                                resp.username?.let { 
                                    session.saveUsername(it) 
                                }
                                resp.displayName?.let { session.saveDisplayName(it) }
                                resp.bio?.let  { session.saveBio(it) }
                                resp.profileColor?.let  { session.saveProfileColor(it) }
                                resp.createdAt?.let { session.saveCreatedAt(it) }
                                goToChats()
                            } else {
                                // A rejected token disconnects messaging and logs out before the
                                // intro screen opens.
                                MessagingClient.disconnect()
                                session.logout()
                                goToIntro()
                            }
                        } else {
                            // Server unreachable: keep the saved session
                            goToChats()
                        }
                    } catch (e: Exception) {
                        // Exceptions are treated like an unreachable server, so the user still
                        // reaches the chats with cached data.
                        goToChats()
                    } finally {
                        client.close()
                    }
                }
            } else {
                goToIntro()
            }
        }, 1000)
    }

    private fun fetchFcmToken() {
        // The token arrives asynchronously and is saved only on success. A failed task is silently
        // ignored.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            SessionManager(this).saveFcmToken(task.result)
        }
    }

    private fun goToIntro() {
        startActivity(Intent(this, IntroductoryWindowActivity::class.java))
        finish()
    }

    /**
     * Each navigation helper finishes this activity, so Back never returns to the start screen.
     */
    private fun goToChats() {
        startActivity(Intent(this, ChatListActivity::class.java))
        finish()
    }
}
