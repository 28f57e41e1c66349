/*
 * Keeps the login session, profile fields, theme choice, push token and an install id in the
 * private preferences file "auth". Every write uses commit(), which blocks until the value is on
 * disk. logout wipes the whole file, not just the session keys, so the theme, the push token and
 * the install id go too. After that, the next ensureInstallId call sees no id, returns true and
 * stores a new one.
 */
package com.example.messapp

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun saveSession(userId: String, token: String) {
        prefs.edit()
            .putString("user_id", userId)
            .putString("token", token)
            .putBoolean("is_logged_in", true)
            .commit()
    }

    /**
     * This is false until saveSession has run, and false again after logout.
     */
    fun isLoggedIn(): Boolean = prefs.getBoolean("is_logged_in", false)

    fun getToken(): String? = prefs.getString("token", null)

    fun saveUsername(username: String) {
        prefs.edit().putString("username", username).commit()
    }

    fun getUsername(): String? = prefs.getString("username", null)

    fun saveDisplayName(displayName: String) {
        prefs.edit().putString("display_name", displayName).commit()
    }

    fun getDisplayName(): String? = prefs.getString("display_name", null)

    fun saveFcmToken(token: String) {
        prefs.edit().putString("fcm_token", token).commit()
    }

    fun getFcmToken(): String? = prefs.getString("fcm_token", null)

    fun isDarkTheme(): Boolean = prefs.getBoolean("dark_theme", false)

    fun setDarkTheme(enabled: Boolean) {
        prefs.edit().putBoolean("dark_theme", enabled).commit()
    }

    fun getInstallId(): String? = prefs.getString("install_id", null)

    fun setInstallId(id: String) {
        prefs.edit().putString("install_id", id).commit()
    }

    /** Returns true if install_id was missing and a new one was generated (the session is cleared first). */
    fun ensureInstallId(): Boolean {
        val current = getInstallId()
        // A missing id means the file is new or was cleared, for example by logout, so the call
        // returns true once after each wipe.
        if (current == null) {
            // The clear must come before the new id is stored, because clearing afterwards would
            // erase that id.
            logout()
            val newId = UUID.randomUUID().toString()
            setInstallId(newId)
            return true
        }
        return false
    }

    fun logout() {
        prefs.edit().clear().commit()
    }

    // --- Profile color ---
    fun saveProfileColor(color: String) { prefs.edit().putString("profile_color", color).commit() }
    fun getProfileColor(): String? = prefs.getString("profile_color", null)

    // --- Bio ---
    fun saveBio(bio: String) { prefs.edit().putString("bio", bio).commit() }
    fun getBio(): String? = prefs.getString("bio", null)

    // --- Created at ---
    fun saveCreatedAt(ts: Long) { prefs.edit().putLong("created_at", ts).commit() }
    /**
     * This returns 0 when nothing was saved, which looks the same as a stored timestamp of 0.
     */
    fun getCreatedAt(): Long = prefs.getLong("created_at", 0L)
}
