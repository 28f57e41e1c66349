/*
 * Lets the user search for other users by name while typing and open a chat with a chosen result.
 * Each text change cancels any pending search and, for a non-empty trimmed query, starts a
 * coroutine in the activity's lifecycle scope that waits half a second before calling searchUsers.
 * searchUsers opens a new TcpClient for each query and sends a search_users request with the
 * stored token. It then either fills the results list, shows the empty-state text, or sends the
 * user back to login when the token is missing or rejected. The client is closed in finally on
 * every path, cancellation included.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchActivity : BaseActivity() {

    private lateinit var editTextSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var textEmpty: TextView
    private lateinit var adapter: UserAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        applyInsetsToTopBar()
        editTextSearch = findViewById(R.id.editTextSearch)
        recyclerView = findViewById(R.id.recyclerViewResults)
        textEmpty = findViewById(R.id.textEmpty)

        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        // Local captured by the watcher that holds the one pending search. If "a" is typed and
        // then "b" 100 ms later, the "a" job is cancelled during its delay, so only "ab" is sent.
        var searchJob: Job? = null
        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchJob?.cancel()
                // Null text becomes empty, and a whitespace-only query such as "  " shows the hint
                // instead of starting a search.
                val query = s?.toString()?.trim() ?: ""
                if (query.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    textEmpty.visibility = View.VISIBLE
                    textEmpty.text = "Начните вводить имя пользователя"
                } else {
                    // Debounce: search only after typing pauses
                    searchJob = lifecycleScope.launch {
                        delay(500)
                        searchUsers(query)
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Hint shown before any typing; visibility is left as the layout sets it.
        textEmpty.text = "Начните вводить имя пользователя"
    }

    /**
     * Runs inside the watcher's lifecycleScope job, so a newer keystroke or the activity's
     * destruction cancels it.
     */
    private suspend fun searchUsers(query: String) {
        val client = TcpClient()
        try {
            val connected = client.connect()
            if (!connected) {
                Toast.makeText(this, "Сервер недоступен", Toast.LENGTH_SHORT).show()
                return
            }
            val sessionManager = SessionManager(this)
            val token = sessionManager.getToken()
            if (token.isNullOrBlank()) {
                Toast.makeText(this, "Сессия истекла, войдите заново", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, LoginActivity::class.java))
                // finishAffinity clears this task's activities, so Back does not return to the
                // search screen.
                finishAffinity()
                return
            }
            val request = WsMessage(type = "search_users", query = query, token = token)
            val response = client.send(request)

            // Only this exact server message counts as an expired session. Other failures fall
            // through, and with users null they show "nothing found".
            if (response.success == false && response.message == "Требуется авторизация") {
                Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
                SessionManager(this).logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
                return
            }

            val users = response.users ?: emptyList()
            if (users.isEmpty()) {
                recyclerView.visibility = View.GONE
                textEmpty.visibility = View.VISIBLE
                textEmpty.text = "Ничего не найдено"
            } else {
                recyclerView.visibility = View.VISIBLE
                textEmpty.visibility = View.GONE

                // A new adapter is built for each result set. A click passes the selected user's
                // profile fields to ChatActivity.
                adapter = UserAdapter(users) { username, displayName, avatarUrl, profileColor, bio, badges, createdAt ->
                    val intent = Intent(this, ChatActivity::class.java)
                    intent.putExtra("USERNAME", username)
                    intent.putExtra("DISPLAY_NAME", displayName)
                    // Null avatar, colour and bio are replaced by defaults, so ChatActivity
                    // receives non-null strings.
                    intent.putExtra("AVATAR_URL", avatarUrl ?: "")
                    intent.putExtra("PROFILE_COLOR", profileColor ?: "#B388FF")
                    intent.putExtra("BIO", bio ?: "")
                    intent.putStringArrayListExtra("BADGES", ArrayList(badges))
                    intent.putExtra("CREATED_AT", createdAt)
                    // Every result from this screen is sent with group id -1 and IS_GROUP false.
                    intent.putExtra("GROUP_ID", -1L)
                    intent.putExtra("IS_GROUP", false)
                    startActivity(intent)
                }
                recyclerView.adapter = adapter
            }
        } catch (e: CancellationException) {
            // A newer keystroke cancelled this search; that is no error to show.
            throw e
        } catch (e: Exception) {
            // Any other failure shows a toast, and the list from the previous search stays on
            // screen.
            Toast.makeText(this, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            // Each debounced query opens its own client, so closing it here keeps cancelled
            // searches from leaving connections open.
            client.close()
        }
    }
}
