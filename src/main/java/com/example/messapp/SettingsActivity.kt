/*
 * Shows the signed-in user's profile summary and app settings, and routes taps to the profile,
 * Plus, about and logout flows. bindProfile first fills the header from values stored in
 * SessionManager, then asks the server through MessagingClient to confirm the token and writes any
 * returned fields back to the session and the views. The session is the shared state: it supplies
 * the cached profile, the token and the theme flag, and other screens read what this one saves.
 * The theme switch persists the choice and applies night mode app-wide.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import coil.load
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.materialswitch.MaterialSwitch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class SettingsActivity : BaseActivity() {

    /**
     * Source of cached profile fields, the auth token and the dark-theme flag; bindProfile both
     * reads and updates it.
     */
    private lateinit var session: SessionManager

    // UI
    private lateinit var imageAvatar: ShapeableImageView
    private lateinit var textUserName: TextView
    private lateinit var textUsername: TextView
    private lateinit var badgeContainer: LinearLayout

    private lateinit var swTheme: MaterialSwitch
    private lateinit var ivTheme: ImageView
    private lateinit var tvThemeLabel: TextView
    private lateinit var profileCard: MaterialCardView
    private lateinit var rowAbout: LinearLayout
    private lateinit var rowLogout: LinearLayout
    private lateinit var rowPlus: LinearLayout
    private lateinit var rowBuyBolts: LinearLayout
    private lateinit var tvUserRegisteredAt: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        applyInsetsToTopBar()

        // Must be created before bindProfile and the theme block below, since both read from it.
        session = SessionManager(this)

        // Initialize UI
        imageAvatar = findViewById(R.id.ivAvatar)
        textUserName = findViewById(R.id.tvUserName)
        textUsername = findViewById(R.id.tvUserUsername)
        badgeContainer = findViewById(R.id.badgeContainer)

        swTheme = findViewById(R.id.swTheme)
        ivTheme = findViewById(R.id.ivTheme)
        tvThemeLabel = findViewById(R.id.tvThemeLabel)
        profileCard = findViewById(R.id.profileCard)
        rowAbout = findViewById(R.id.rowAbout)
        rowLogout = findViewById(R.id.rowLogout)
        rowPlus = findViewById(R.id.rowPlus)
        rowBuyBolts = findViewById(R.id.rowBuyBolts)

        // Back button
        findViewById<ImageButton>(R.id.buttonBack)
            .setOnClickListener { finish() }

        // Looked up before bindProfile because that method writes the registration line straight
        // away.
        tvUserRegisteredAt = findViewById(R.id.tvUserRegisteredAt)

        bindProfile()

        // Theme
        val isDark = session.isDarkTheme()
        // Setting the checked state before the listener is attached keeps the stored value from
        // being saved again or re-applied on startup.
        swTheme.isChecked = isDark
        updateThemeUI(isDark)

        swTheme.setOnCheckedChangeListener { _, isChecked ->
            session.setDarkTheme(isChecked)
            updateThemeUI(isChecked)

            // Night mode is a process-wide AppCompat setting, so it affects every AppCompat
            // activity, not only this screen.
            AppCompatDelegate.setDefaultNightMode(
                if (isChecked) AppCompatDelegate.MODE_NIGHT_YES
                else AppCompatDelegate.MODE_NIGHT_NO
            )
        }

        // Profile settings click
        profileCard.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        // About
        rowAbout.setOnClickListener { showAboutDialog() }

        // Logout
        rowLogout.setOnClickListener { confirmLogout() }

        // MessApp Plus
        rowPlus.setOnClickListener {
            startActivity(Intent(this, MessAppPlusActivity::class.java))
        }

        // Opens the same Plus screen as rowPlus; the only difference is the FOCUS extra set to
        // "bolts".
        rowBuyBolts.setOnClickListener {
            startActivity(
                Intent(this, MessAppPlusActivity::class.java)
                    .putExtra("FOCUS", "bolts")
            )
        }
    }

    /**
     * Runs from onCreate and again from onResume, so a fresh launch binds twice and returning from
     * ProfileActivity shows its edits.
     */
    private fun bindProfile() {
        // Falls back from display name to username to a dash; with no display name and username
        // "ann" the header reads "ann" and the handle "@ann".
        val displayName = session.getDisplayName() ?: session.getUsername() ?: "—"
        val username = session.getUsername() ?: ""

        textUserName.text = displayName
        textUsername.text = if (username.isNotBlank()) "@$username" else ""

        // 1) Быстро показываем то, что уже можно, включая кэш
        val cachedCreatedAt = session.getCreatedAt()
        // A stored timestamp of 0 or below means none is cached, and the line is left empty rather
        // than showing a dash date.
        tvUserRegisteredAt.text = if (cachedCreatedAt > 0L) {
            "В числе участников с ${formatDate(cachedCreatedAt)}"
        } else {
            ""
        }

        // Avatar
        if (username.isNotBlank()) {
            // The current-time query value makes each bind request a new URL, so Coil fetches
            // again instead of reusing a cached avatar after a change.
            val url = "https://messapp.example/avatars/$username.jpg?v=${System.currentTimeMillis()}"
            imageAvatar.load(url) {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }
        } else {
            imageAvatar.load(R.mipmap.ic_launcher_round)
        }

        // 2) Обновляем профиль с сервера
        lifecycleScope.launch {
            // Without a token no request is sent, and the cached values shown above stay on
            // screen.
            val token = session.getToken() ?: return@launch

            val resp = MessagingClient.send(
                WsMessage(type = "validate_token", token = token)
            )

            // Only an explicit success updates anything; a false or null result keeps the cached
            // values. Each field is also applied only when the reply contains it.
            if (resp.success == true) {
                resp.displayName?.let { dn ->
                    session.saveDisplayName(dn)
                    textUserName.text = dn
                }
                resp.username?.let { un ->
                    session.saveUsername(un)
                    textUsername.text = "@$un"
                }
                resp.bio?.let { bio ->
                    session.saveBio(bio)
                }
                resp.profileColor?.let { color ->
                    session.saveProfileColor(color)
                }

                resp.createdAt?.let { createdAtMs ->
                    session.saveCreatedAt(createdAtMs)
                    // Replaces the cached registration line with the server's timestamp and stores
                    // it for the next quick bind.
                    tvUserRegisteredAt.text =
                        "С нами с ${formatDate(createdAtMs)}"
                }

                // Badges are not cached, so they appear only after a successful server reply.
                BadgeHelper.renderBadges(badgeContainer, resp.badges, 18)
            }
        }
    }

    private fun updateThemeUI(isDark: Boolean) {
        ivTheme.setImageResource(
            if (isDark) R.drawable.ic_theme_dark
            else R.drawable.ic_theme_light
        )
        tvThemeLabel.text = if (isDark) "Тёмная тема" else "Светлая тема"
    }

    private fun showAboutDialog() {
        AlertDialog.Builder(this)
            .setTitle("MessApp")
            .setMessage(
                "Версия 1.0\n\n" +
                        "Быстрый мессенджер, доступный для каждого.\n\n" +
                        "Сайт: https://messapp.example/"
            )
            .setPositiveButton("ОК", null)
            .show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("Выйти из аккаунта?")
            .setMessage("Вы уверены, что хотите выйти?")
            .setPositiveButton("Выйти") { _, _ ->
                MessagingClient.disconnect()
                // The socket is closed before session data is cleared; finishAffinity then removes
                // this task's activities so Back cannot return to a logged-in screen.
                session.logout()

                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finishAffinity()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        bindProfile()
    }

    private fun formatDate(ts: Long): String {
        // Zero or negative input gives a dash; otherwise the result is the day, the full month
        // name in Russian and the four-digit year.
        if (ts <= 0L) return "—"
        val fmt = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        return fmt.format(Date(ts))
    }

}
