/*
 * Application class that starts chat repository initialisation off the main thread and reports
 * process-wide foreground and background transitions to the messaging server. One IO scope with a
 * SupervisorJob backs every launch, so a failed coroutine does not cancel the scope or later
 * launches. Each transition sends a WsMessage carrying the session token, but only when the client
 * is already connected.
 */
package com.example.messapp

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MessApp : Application() {

    /**
     * Lives as long as the process and is never cancelled, so work launched here is not tied to
     * any activity.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate() {
        super.onCreate()

        // Global app-level repositories init
        appScope.launch {
            // Runs concurrently with the observer below and is not awaited, so a start event may
            // be handled before this init finishes.
            ChatRepository.init(applicationContext)
        }

        // App lifecycle: treat entire app process as foreground/background
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            // These overrides only defer to the default no-op implementations.
            override fun onCreate(owner: LifecycleOwner) { super.onCreate(owner) }
            override fun onDestroy(owner: LifecycleOwner) { super.onDestroy(owner) }
            override fun onPause(owner: LifecycleOwner) { super.onPause(owner) }
            override fun onResume(owner: LifecycleOwner) { super.onResume(owner) }

            // Called when the first activity of the process becomes visible, which makes this a
            // whole-app foreground signal rather than a per-screen one.
            override fun onStart(owner: LifecycleOwner) {
                appScope.launch {
                    if (MessagingClient.isConnected()) {
                        try {
                            // A new SessionManager is built per event, and any error from reading
                            // the token or sending is logged and swallowed.
                            val token = SessionManager(this@MessApp).getToken()
                            MessagingClient.send(WsMessage(type = "app_foreground", token = token))
                        } catch (e: Throwable) {
                            Log.w("MessApp", "app_foreground failed: ${e.message}")
                        }
                    }
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                appScope.launch {
                    // If the socket is down at this moment, nothing is sent and the event is not
                    // kept for later.
                    if (MessagingClient.isConnected()) {
                        try {
                            val token = SessionManager(this@MessApp).getToken()
                            MessagingClient.send(WsMessage(type = "app_background", token = token))
                        } catch (e: Throwable) {
                            Log.w("MessApp", "app_background failed: ${e.message}")
                        }
                    }
                }
            }
        })
    }

}
