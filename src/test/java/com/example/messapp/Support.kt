package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.example.messapp.stubs.ChatServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.fail
import androidx.startup.InitializationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlinx.coroutines.runBlocking

/** One server stand-in for the whole run; each test makes its own users. */
val server: ChatServer by lazy { ChatServer().apply { start() } }

private val counter = AtomicInteger()

/** A fresh username, unique in this run. */
fun newName(prefix: String) = "${prefix}_${System.nanoTime() % 100000}_${counter.incrementAndGet()}"

/** Lets the main looper and the network threads run until [done] holds. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("condition not reached in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Registers an account through the app's own client and returns its login answer. */
fun account(username: String, password: String = "secret1"): WsMessage = runBlocking {
    server
    val client = TcpClient()
    check(client.connect())
    client.send(WsMessage(type = "register", username = username, email = "$username@mail.example",
        password = LoginActivity.hashPassword(password))).also { client.close() }
}

/** Signs the app in as [username], as login would leave it. */
fun signIn(username: String): WsMessage {
    MessagingClient.disconnect()
    val resp = account(username)
    LoginActivity.saveSession(RuntimeEnvironment.getApplication(), "$username@mail.example", resp)
    return resp
}

/** Sends one request as another user, outside the app's screens. */
fun request(token: String?, message: WsMessage): WsMessage = runBlocking {
    val client = TcpClient()
    check(client.connect())
    client.send(message.copy(token = token)).also { client.close() }
}

/** What Android does before the first screen; Robolectric leaves the manifest's providers out. */
fun startProviders() {
    if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.example.messapp.firebaseinitprovider")
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.messapp.androidx-startup")
}

inline fun <reified A : Activity> launch(intent: Intent? = null): ActivityController<A> {
    startProviders()
    val controller = if (intent == null) Robolectric.buildActivity(A::class.java)
        else Robolectric.buildActivity(A::class.java, intent)
    return controller.setup()
}

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
