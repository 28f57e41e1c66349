package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowToast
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
fun signIn(username: String, connect: Boolean = true): WsMessage =
    account(username).also { useAccount(username, it, connect) }

/**
 * Signs the app in as an account made earlier, from its login answer; [connect] as the chat list,
 * the screen every other one is reached from, would have.
 */
fun useAccount(username: String, resp: WsMessage, connect: Boolean = true) {
    MessagingClient.disconnect()
    SessionManager(RuntimeEnvironment.getApplication()).ensureInstallId()
    LoginActivity.saveSession(RuntimeEnvironment.getApplication(), "$username@mail.example", resp)
    if (connect) check(runBlocking { MessagingClient.connectAndSubscribe(resp.token!!) })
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

private val launched = mutableListOf<ActivityController<*>>()
private var launchedIn: Any? = null

/** Screens of earlier tests are closed, so that they no longer react to process-wide changes. */
fun <A : Activity> track(controller: ActivityController<A>): ActivityController<A> {
    val app = RuntimeEnvironment.getApplication()
    if (launchedIn !== app) {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        launchedIn = app
    }
    launched.add(controller)
    return controller
}

inline fun <reified A : Activity> launch(intent: Intent? = null): ActivityController<A> {
    startProviders()
    val controller = if (intent == null) Robolectric.buildActivity(A::class.java)
        else Robolectric.buildActivity(A::class.java, intent)
    return track(controller).setup()
}

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Lays the list out and returns row [i]. */
fun RecyclerView.row(i: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

fun RecyclerView.texts(id: Int): List<String> =
    (0 until (adapter?.itemCount ?: 0)).mapNotNull { row(it).findViewById<TextView>(id)?.text?.toString() }

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
fun Activity.click(id: Int) = check(findViewById<View>(id).performClick())

/** A small real JPEG. */
fun jpeg(width: Int = 64, height: Int = 32): ByteArray = java.io.ByteArrayOutputStream().also {
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()

/** Taps [button] and answers the picker it opens with a picture file. */
fun Activity.pickImage(button: Int) {
    val file = java.io.File.createTempFile("picked", ".jpg").apply { writeBytes(jpeg()) }
    click(button)
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
}
