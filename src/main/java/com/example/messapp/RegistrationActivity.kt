/*
 * Registers a new account from four form fields. The click handler normalises and checks the input
 * locally, showing the first failing rule as a toast. Only then does it open a fresh TcpClient and
 * send a register request with the hashed password. On success it saves the session and replaces
 * the whole task with the chat list.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class RegistrationActivity : BaseActivity() {

    /** The same rule as ProfileActivity's: lowercase letters, digits and underscore, 4 to 50. */
    private val usernameRegex = Regex("^[a-z0-9_]{4,50}$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        val usernameInput = findViewById<EditText>(R.id.editTextUsername)
        val emailInput    = findViewById<EditText>(R.id.editTextEmail)
        val passInput     = findViewById<EditText>(R.id.editTextPassword)
        val confirmInput  = findViewById<EditText>(R.id.editTextPasswordConfirm)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Normalised as login does, so the stored session matches what login would store.
            val username = usernameInput.text.toString().trim().lowercase()
            val email = emailInput.text.toString().trim().lowercase()
            val pass = passInput.text.toString()
            val confirm = confirmInput.text.toString()

            // Rules are checked in this order, and only the first failure is shown. For example, a
            // 3-character username with mismatched passwords reports the username rule. No minimum
            // password length is checked here.
            val error = when {
                username.isEmpty() || email.isEmpty() || pass.isEmpty() || confirm.isEmpty() -> "Заполните все поля"
                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "Некорректный email"
                !username.matches(usernameRegex) -> "Только латиница, цифры и _, от 4 до 50 символов"
                pass != confirm -> "Пароли не совпадают"
                else -> null
            }
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            lifecycleScope.launch {
                // A new connection is made for each attempt. The finally block closes it on every
                // path, including a failed connect and a thrown exception.
                val client = TcpClient()
                try {
                    if (client.connect()) {
                        // The password is hashed with the same function login uses, so a later
                        // login that sends hashPassword of the same password matches it.
                        val resp = client.send(
                            WsMessage(
                                type = "register",
                                username = username,
                                email = email,
                                password = LoginActivity.hashPassword(pass)
                            )
                        )
                        if (resp.success == true) {
                            // The email saved is the trimmed, lowercased one checked above.
                            LoginActivity.saveSession(this@RegistrationActivity, email, resp)
                            startActivity(Intent(this@RegistrationActivity, ChatListActivity::class.java))
                            // finishAffinity also finishes the screens beneath in the same task,
                            // so Back from the chat list does not return to the auth screens.
                            finishAffinity()
                        } else {
                            Toast.makeText(
                                this@RegistrationActivity,
                                resp.message ?: "Не удалось зарегистрироваться",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // A false connect sends nothing and only reports the server as
                        // unavailable.
                        Toast.makeText(this@RegistrationActivity, "Сервер недоступен", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Any exception from connect or send ends here as a toast with its message,
                    // and the form stays filled for another try.
                    Toast.makeText(this@RegistrationActivity, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                } finally {
                    client.close()
                }
            }
        }

        findViewById<TextView>(R.id.textGoToLogin).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finished so the two auth screens do not stack.
            finish()
        }
    }
}
