/*
 * Shared base activity that applies the saved theme choice and lays content edge to edge behind
 * transparent system bars. It picks light or dark bar icons from the current night mode. Bar setup
 * runs in onCreate and again in onPostCreate, after the subclass's onCreate has finished. Icons
 * are refreshed on configuration changes. Subclasses call applyInsetsToTopBar after setContentView
 * to push their top bar below the status bar.
 */
package com.example.messapp

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val sessionManager = SessionManager(this)
        // Set before super.onCreate so the activity is created with the matching day or night
        // resources.
        AppCompatDelegate.setDefaultNightMode(
            if (sessionManager.isDarkTheme()) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
        super.onCreate(savedInstanceState)
        // Content now draws under the status and navigation bars, which is why top bars need inset
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setupNavigationBar()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Повторно применяем после onCreate наследника
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        // These flags exist only from API 29; left enabled, the system may draw a contrast scrim
        // behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        updateNavigationBarIcons(resources.configuration)
    }

    /** Сдвигает топбар вниз на высоту статус-бара */
    protected fun applyInsetsToTopBar(topBarId: Int = R.id.topBar) {
        // Layouts without a view of that id are left untouched.
        val topBar = findViewById<View>(topBarId) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(topBar) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            // Only the top padding changes; the other sides keep their values.
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun setupNavigationBar() {
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        updateNavigationBarIcons(resources.configuration)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateNavigationBarIcons(newConfig)
    }

    private fun updateNavigationBarIcons(config: Configuration) {
        // Reads night mode from the configuration rather than from the saved preference, so it
        // follows what the delegate actually applied.
        val isDarkTheme = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light bar appearance means dark icons, so a light theme gets dark icons and a dark theme
        // gets light ones.
        controller.isAppearanceLightNavigationBars = !isDarkTheme
        controller.isAppearanceLightStatusBars = !isDarkTheme
    }
}
