/*
 * Shows the signed-in user's dialog list and keeps it current. onCreate sets up the window-inset
 * spacing and the adapter, whose row taps open ChatActivity with that dialog's details as extras.
 * It also sets up pull-to-refresh and the navigation buttons, then starts a coroutine that checks
 * the stored token, connects MessagingClient, checks E2EE readiness, asks for notification
 * permission and loads dialogs. Every refresh goes through loadDialogs, called at startup, from
 * onResume while connected, from swipe refresh, and from two debounced flows (server push events
 * and local repository changes). A missing token at any of these points sends the user to
 * LoginActivity and clears the task.
 */
package com.example.messapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class ChatListActivity : BaseActivity() {



    private lateinit var recyclerView: RecyclerView
    /**
     * Nullable, so loadDialogs updates it with a safe call.
     */
    private var dialogAdapter: DialogAdapter? = null

    // Runtime-запрос разрешения (Android 13+)
    private val requestNotifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    /**
     * Item ids for the popup built in showProfileMenu and matched in its click listener, so they
     * must stay distinct.
     */
    companion object {
        private const val MENU_PROFILE  = 1
        private const val MENU_THEME    = 2
        private const val MENU_SETTINGS = 3
        private const val MENU_LOGOUT   = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)

        applyInsetsToTopBar()

        // Runs before observePushEvents subscribes to ChatRepository.changes and before the
        // startup coroutine calls ensureReady.
        ChatRepository.init(this)


        val fab = findViewById<FloatingActionButton>(R.id.fabNewChat)
        // Each inset dispatch recomputes the margin from the 16dp base instead of adding to the
        // current margin, so repeated dispatches do not pile up; e.g. density 2.75 gives 44px,
        // plus a 63px navigation bar makes 107px.
        ViewCompat.setOnApplyWindowInsetsListener(fab) { v, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val baseMarginPx = (16 * resources.displayMetrics.density).toInt() // 16dp
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = baseMarginPx + nav
            v.layoutParams = lp
            insets
        }

        recyclerView = findViewById(R.id.recyclerViewDialogs)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Null fields are replaced with defaults before going into the Intent: groupId -1L,
        // avatarUrl and bio empty, profileColor "#B388FF", createdAt 0L; badges are copied into an
        // ArrayList because putStringArrayListExtra only accepts that type.
        dialogAdapter = DialogAdapter(onClick = { username, displayName, groupId, isGroup, avatarUrl, profileColor, bio, badges, createdAt ->
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("DISPLAY_NAME", displayName)
            intent.putExtra("GROUP_ID", groupId ?: -1L)
            intent.putExtra("IS_GROUP", isGroup)
            intent.putExtra("AVATAR_URL", avatarUrl ?: "")
            intent.putExtra("PROFILE_COLOR", profileColor ?: "#B388FF")
            intent.putExtra("BIO", bio ?: "")
            intent.putStringArrayListExtra("BADGES", ArrayList(badges))
            intent.putExtra("CREATED_AT", createdAt ?: 0L)
            startActivity(intent)
        })
        recyclerView.adapter = dialogAdapter


        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            // The spinner stays until the reload has finished or failed.
            loadDialogs().invokeOnCompletion { swipeRefresh.isRefreshing = false }
        }

        findViewById<ImageButton>(R.id.buttonSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        // Looks up the same FAB again as the inset listener above; only the click handler is set
        // here.
        findViewById<FloatingActionButton>(R.id.fabNewChat).setOnClickListener {
            startActivity(Intent(this, NewChatActivity::class.java))
        }
        findViewById<ImageButton>(R.id.buttonMenu).setOnClickListener { v -> showProfileMenu(v) }

        // Отступ TopBar от системной статус-бар области (notch/кутырок)
        val topBar = findViewById<View>(R.id.topBar)
        // Reads the platform's status_bar_height dimen; if the lookup returns 0 (not found), the
        // top padding becomes 0 and the other paddings are kept.
        var statusTop = 0
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            statusTop = resources.getDimensionPixelSize(resId)
        }
        topBar.setPadding(topBar.paddingLeft, statusTop, topBar.paddingRight, topBar.paddingBottom)

        // подписка на обновления
        observePushEvents()

        // Order matters here: token check, then connect, then E2EE check, then permission and
        // first load. A failed connect shows a toast and stops, so neither the permission request
        // nor the first load happens, while an E2EE failure is only logged and loading continues.
        lifecycleScope.launch {
            val token = SessionManager(this@ChatListActivity).getToken()
            if (token.isNullOrBlank()) {
                startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                finishAffinity()
                return@launch
            }
            val fcmToken = SessionManager(this@ChatListActivity).getFcmToken()
            // Sends the FCM token along with the session token; the result is a plain success
            // flag.
            val connected = MessagingClient.connectAndSubscribe(token, fcmToken)
            if (!connected) {
                Toast.makeText(this@ChatListActivity, "Не удалось подключиться", Toast.LENGTH_SHORT).show()
                return@launch
            }
            
            // Проверка готовности E2EE
            val e2eeReady = ChatRepository.ensureReady(this@ChatListActivity)
            if (!e2eeReady) {
                Log.w("E2EE_CHECK", "ChatList: ключи не опубликованы, попробуем позже")
            }
            
            requestNotificationPermissionIfNeeded()
            loadDialogs()
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is requested. The result callback ignores the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips the reload while MessagingClient reports no connection; the first load comes from
        // the startup coroutine once it has connected.
        if (MessagingClient.isConnected()) loadDialogs()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any mode other than NIGHT_YES, including undefined, counts as light, which switches the
        // navigation bar to dark icons.
        val isLight = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) !=
                Configuration.UI_MODE_NIGHT_YES
        val decorView = window.decorView
        val controller = WindowCompat.getInsetsController(window, decorView)
        controller.isAppearanceLightNavigationBars = isLight
    }

    /**
     * Both collectors live in lifecycleScope until the activity is destroyed. Debounce merges a
     * burst, e.g. three new_message events within 500 ms give one reload. collectLatest can cancel
     * only its own block; the load runs in a separate launch, so a newer event does not stop an
     * earlier load already in progress.
     */
    private fun observePushEvents() {
        lifecycleScope.launch {
            MessagingClient.incomingFlow
                .filter { it.type == "new_message" || it.type == "dialog_updated" }
                .debounce(500)
                .collectLatest { loadDialogs() }
        }

        // Локальные изменения → перезагружаем список
        lifecycleScope.launch {
            // Local repository changes use a shorter 300 ms debounce.
            ChatRepository.changes
                .debounce(300)
                .collectLatest { loadDialogs() }
        }
    }

    /**
     * The menu is rebuilt on each tap, so the theme item shows the opposite of the current stored
     * setting; order values 0 to 3 fix the display order.
     */
    private fun showProfileMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(Menu.NONE, MENU_PROFILE,  Menu.NONE, "Профиль")
        val isDarkNow = SessionManager(this).isDarkTheme()
        val themeTitle = if (isDarkNow) "Светлая тема" else "Тёмная тема"
        popup.menu.add(Menu.NONE, MENU_THEME, Menu.NONE + 1, themeTitle)
        popup.menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE + 2, "Настройки")
        popup.menu.add(Menu.NONE, MENU_LOGOUT,   Menu.NONE + 3, "Выйти")
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_PROFILE -> { startActivity(Intent(this, ProfileActivity::class.java)); true }
                MENU_THEME -> {
                    // The new value is stored first, then applied app-wide with
                    // setDefaultNightMode, which AppCompat applies to running activities.
                    val newDark = !SessionManager(this).isDarkTheme()
                    SessionManager(this).setDarkTheme(newDark)
                    AppCompatDelegate.setDefaultNightMode(if (newDark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
                    true
                }
                MENU_SETTINGS -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
                MENU_LOGOUT -> {
                    // Disconnects before clearing the session; finishAffinity removes this task's
                    // activities so Back does not return to the list.
                    MessagingClient.disconnect()
                    SessionManager(this).logout()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finishAffinity(); true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Returns the launched Job so swipe refresh can wait for it. Only a response with success ==
     * true changes the UI; false or null leaves the list and empty view as they were. The sync of
     * outdated dialogs is started directly on lifecycleScope rather than as a child, so the
     * returned Job, and the spinner, do not wait for it.
     */
    private fun loadDialogs(): Job {
        return lifecycleScope.launch {
            val session = SessionManager(this@ChatListActivity)
            val token = session.getToken()
            if (token.isNullOrBlank()) {
                startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                finishAffinity(); return@launch
            }

            val response = MessagingClient.send(WsMessage(type = "get_dialogs", token = token))
            if (response.success == true) {
                val dialogs = response.dialogs ?: emptyList()
                // A null dialogs field is treated as an empty list, which hides the RecyclerView
                // and shows the empty-state text.
                if (dialogs.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    findViewById<TextView>(R.id.textEmpty).visibility = View.VISIBLE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textEmpty).visibility = View.GONE
                }

                // 1) Показываем список с локальными превью
                dialogAdapter?.submitList(ChatRepository.withLocalPreviews(dialogs))

                // 2) Параллельно синхронизируем устаревшие диалоги
                lifecycleScope.launch { ChatRepository.syncOutdated(dialogs) }
            }
        }
    }
}
