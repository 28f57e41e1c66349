/*
 * Signs a user in by email and password. The submit handler normalises and checks the input, then
 * opens a TcpClient in the activity's lifecycle scope and sends a "login" WsMessage that carries
 * the password's hash instead of the password itself. On success it stores the returned profile
 * through saveSession and replaces the task with ChatListActivity. Every failure shows a short
 * Toast and keeps the user on this screen: empty fields, a malformed email, an unreachable server,
 * rejected credentials or an exception.
 */
package com.example.messapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.security.MessageDigest
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val emailInput  = findViewById<EditText>(R.id.editTextEmail)
        val passInput   = findViewById<EditText>(R.id.editTextPassword)
        val submitBtn   = findViewById<Button>(R.id.buttonSubmit)
        val goToReg     = findViewById<TextView>(R.id.textGoToRegister)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        submitBtn.setOnClickListener {
            val email = emailInput.text.toString().trim().lowercase()
            val pass  = passInput.text.toString()

            // The empty check runs before the pattern check, so blank input gets the
            // fill-in-all-fields message rather than the invalid-email one.
            if (email.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, "Некорректный email", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A new client is created for each attempt, and the finally block closes it on every
            // path, including after an exception.
            lifecycleScope.launch {
                val client = TcpClient()
                try {
                    if (client.connect()) {
                        val resp = client.send(
                            WsMessage(
                                type = "login",
                                email = email,
                                password = hashPassword(pass)
                            )
                        )
                        // success is nullable, so comparing it with true treats a missing flag as
                        // a failed login.
                        if (resp.success == true) {
                            // The session is written before ChatListActivity starts, so that
                            // screen can read the token and profile.
                            saveSession(this@LoginActivity, email, resp)
                            Toast.makeText(
                                this@LoginActivity,
                                resp.message ?: "Вход выполнен",
                                Toast.LENGTH_SHORT
                            ).show()
                            startActivity(
                                Intent(this@LoginActivity, ChatListActivity::class.java)
                            )
                            // finishAffinity finishes this activity and those below it in the
                            // task, so Back from the chat list cannot return to login or intro.
                            finishAffinity()
                        } else {
                            Toast.makeText(
                                this@LoginActivity,
                                resp.message ?: "Неверный email или пароль",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // When connect() returns false, no request is sent.
                        Toast.makeText(
                            this@LoginActivity,
                            "Сервер недоступен",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    // Exceptions from connect or send are shown through their localized message
                    // instead of crashing the coroutine.
                    Toast.makeText(
                        this@LoginActivity,
                        "Ошибка: ${e.localizedMessage}",
                        Toast.LENGTH_SHORT
                    ).show()
                } finally {
                    client.close()
                }
            }
        }

        // Finishing here swaps the login screen for registration instead of stacking the two.
        goToReg.setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
            finish()
        }
    }

    companion object {
        /** Stores the session that login, or registration, which answers alike, returned. */
        internal fun saveSession(context: Context, email: String, resp: WsMessage) {
            // Absent fields fall back as follows: token becomes "", username becomes the email,
            // display name becomes the username and then the email, bio becomes "" and colour
            // becomes "#B388FF". createdAt is written only when present. For example, a response
            // with username "kit" and no displayName stores "kit" as the display name.
            SessionManager(context).apply {
                saveSession(email, resp.token ?: "")
                saveUsername(resp.username ?: email)
                saveDisplayName(resp.displayName ?: resp.username ?: email)
                saveBio(resp.bio ?: "")
                saveProfileColor(resp.profileColor ?: "#B388FF")
                resp.createdAt?.let { saveCreatedAt(it) }
            }
        }

        /**
         * Unsalted SHA-256 of the UTF-8 bytes as lowercase hex. "%02x" pads each byte to two digits,
         * so the result is always 64 characters. Registration sends the same hash.
         */
        internal fun hashPassword(password: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(password.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
