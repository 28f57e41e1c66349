/*
 * Builds a group-creation screen: on start it fetches the user's dialogs through a TcpClient,
 * keeps the one-to-one partners other than the current user as contacts, and lists them in a
 * RecyclerView. Typing in the search field swaps that list for server search results after a 500
 * ms pause, and clearing the field swaps back. Tapping a row toggles that user in the shared
 * selected map, which drives both the adapter's isSelected check and a strip of removable chips.
 * The create button sends the trimmed name with the selected usernames and finishes with RESULT_OK
 * on success.
 */
package com.example.messapp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each network call here opens its own TcpClient and closes it in finally, so no connection is
 * kept between requests.
 */
class CreateGroupActivity : BaseActivity() {

    private lateinit var editTextGroupName: EditText
    private lateinit var editTextSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var textEmpty: TextView
    private lateinit var buttonCreate: Button
    private lateinit var selectedScroll: HorizontalScrollView
    private lateinit var selectedContainer: LinearLayout

    /**
     * Rebuilt by every bindAdapter call and null until the first one; toggle and chip removal
     * notify whichever adapter is current.
     */
    private var adapter: SelectableUserAdapter? = null
    /**
     * Filled only by loadContacts, which clears it first so a reload does not duplicate entries.
     */
    private val contacts: MutableList<UserShort> = mutableListOf()
    /**
     * Latest server search reply; reset to empty when the query is cleared, so toggleSelect's
     * fallback lookup stops seeing old hits.
     */
    private var searchResults: List<UserShort> = emptyList()
    /**
     * Username to display name. The linked map keeps insertion order, which is both the chip order
     * and the member order sent by createGroup; the keys are unique, so selecting an already
     * selected user removes it instead.
     */
    private val selected = linkedMapOf<String, String>()
    /**
     * Pending debounced search, replaced on each keystroke.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        applyInsetsToTopBar()

        editTextGroupName = findViewById(R.id.editTextGroupName)
        editTextSearch = findViewById(R.id.editTextSearchUsers)
        recyclerView = findViewById(R.id.recyclerViewUsers)
        textEmpty = findViewById(R.id.textEmpty)
        buttonCreate = findViewById(R.id.buttonCreate)
        selectedScroll = findViewById(R.id.selectedScroll)
        selectedContainer = findViewById(R.id.selectedContainer)
        val rootLayout = findViewById<View>(R.id.rootLayout)

        // Bottom margin is 16 dp plus the navigation bar height; for example, density 3.0 and a 48
        // px bar give 48 + 48 = 96 px. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val navBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val baseMargin = (16 * resources.displayMetrics.density).toInt()
            (buttonCreate.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = baseMargin + navBarBottom
            }.let { buttonCreate.layoutParams = it }
            insets
        }

        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        editTextGroupName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit to the name re-evaluates whether the create button is enabled.
            override fun afterTextChanged(s: Editable?) { updateCreateButtonState() }
        })

        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cancelling first means that, of keystrokes less than 500 ms apart, only the last
                // query reaches the server, because the cancelled coroutine stops inside delay.
                searchJob?.cancel()
                val query = s?.toString()?.trim() ?: ""
                // An empty or whitespace-only query shows contacts at once without any request;
                // the earlier job was already cancelled above.
                if (query.isEmpty()) {
                    searchResults = emptyList()
                    showContacts()
                    return
                }
                // Debounce typing before querying the server
                searchJob = lifecycleScope.launch {
                    delay(500)
                    searchUsers(query)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        buttonCreate.setOnClickListener { createGroup() }
        loadContacts()
    }

    private fun loadContacts() {
        lifecycleScope.launch {
            // Without a non-blank token the screen closes before any connection is opened.
            val token = SessionManager(this@CreateGroupActivity).getToken()
            if (token.isNullOrBlank()) {
                Toast.makeText(this@CreateGroupActivity, "Сессия истекла", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            val client = TcpClient()
            try {
                if (client.connect()) {
                    val response = client.send(WsMessage(type = "get_dialogs", token = token))
                    val myUsername = SessionManager(this@CreateGroupActivity).getUsername()
                    // A reply without dialogs is treated as an empty list, which leads to the
                    // no-contacts message.
                    val dialogs = response.dialogs ?: emptyList()
                    contacts.clear()
                    // Group dialogs and the dialog with the user's own username are dropped, so
                    // only other people can be picked.
                    dialogs
                        .filter { !it.isGroup && it.username != myUsername }
                        .mapTo(contacts) { UserShort(it.username, it.displayName, it.avatarUrl) }
                    showContacts()
                } else {
                    Toast.makeText(this@CreateGroupActivity, "Сервер недоступен", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@CreateGroupActivity, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            } finally {
                client.close()
            }
        }
    }

    /**
     * Runs inside the debounced coroutine. If the connection fails or there is no token it returns
     * silently and the previous list stays on screen; otherwise the reply replaces searchResults
     * and rebinds the list.
     */
    private suspend fun searchUsers(query: String) {
        val client = TcpClient()
        try {
            if (!client.connect()) return
            val token = SessionManager(this).getToken() ?: return
            val response = client.send(WsMessage(type = "search_users", query = query, token = token))
            searchResults = response.users ?: emptyList()
            showSearchResults()
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка поиска: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            client.close()
        }
    }

    /**
     * The adapter is bound even when the list is empty, so toggle callbacks always refer to the
     * list being shown.
     */
    private fun showContacts() {
        if (contacts.isEmpty()) {
            recyclerView.visibility = View.GONE
            textEmpty.visibility = View.VISIBLE
            textEmpty.text = "У вас пока нет контактов.\nНайдите пользователя через поиск."
        } else {
            recyclerView.visibility = View.VISIBLE
            textEmpty.visibility = View.GONE
        }
        bindAdapter(contacts)
    }

    /**
     * Same layout switch as showContacts, but driven by searchResults and with its own empty
     * message.
     */
    private fun showSearchResults() {
        if (searchResults.isEmpty()) {
            recyclerView.visibility = View.GONE
            textEmpty.visibility = View.VISIBLE
            textEmpty.text = "Ничего не найдено"
        } else {
            recyclerView.visibility = View.VISIBLE
            textEmpty.visibility = View.GONE
        }
        bindAdapter(searchResults)
    }

    /**
     * The new adapter captures this list, and onToggle passes it on so the lookup checks the
     * visible rows first.
     */
    private fun bindAdapter(list: List<UserShort>) {
        adapter = SelectableUserAdapter(
            users = list,
            isSelected = { selected.containsKey(it) },
            onToggle = { toggleSelect(list, it) }
        )
        recyclerView.adapter = adapter
    }

    /**
     * Removes a selected user; otherwise takes the display name from the shown list, then
     * contacts, then searchResults, and ignores a username found in none of them. Afterwards it
     * refreshes the rows, chips and button.
     */
    private fun toggleSelect(list: List<UserShort>, username: String) {
        if (selected.containsKey(username)) {
            selected.remove(username)
        } else {
            val user = list.find { it.username == username }
                ?: contacts.find { it.username == username }
                ?: searchResults.find { it.username == username }
            if (user != null) {
                selected[user.username] = user.displayName
            }
        }
        // Every row is refreshed because the adapter only reads selection through its isSelected
        // callback.
        adapter?.notifyDataSetChanged()
        renderChips()
        updateCreateButtonState()
    }

    /**
     * Rebuilds all chips from the selected map on each call and hides the strip when nothing is
     * selected.
     */
    private fun renderChips() {
        selectedContainer.removeAllViews()
        if (selected.isEmpty()) {
            selectedScroll.visibility = View.GONE
            return
        }
        selectedScroll.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(this)
        selected.forEach { (username, displayName) ->
            val chip = inflater.inflate(R.layout.item_selected_chip, selectedContainer, false)
            chip.findViewById<TextView>(R.id.textChipLabel).text = displayName
            // Repeats toggleSelect's removal steps for the username this chip captured.
            chip.findViewById<ImageButton>(R.id.buttonChipRemove).setOnClickListener {
                selected.remove(username)
                adapter?.notifyDataSetChanged()
                renderChips()
                updateCreateButtonState()
            }
            selectedContainer.addView(chip)
        }
    }

    /**
     * Depends only on the trimmed name, so the button is enabled even when no members are
     * selected.
     */
    private fun updateCreateButtonState() {
        val hasName = editTextGroupName.text.toString().trim().isNotEmpty()
        buttonCreate.isEnabled = hasName
    }

    private fun createGroup() {
        val name = editTextGroupName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "Введите название группы", Toast.LENGTH_SHORT).show()
            return
        }
        // The member list is copied before launching, so selection changes made during the request
        // do not alter what is sent.
        val members = selected.keys.toList()
        // Disabled to block repeated submits; each failure path below re-enables it, and success
        // finishes the screen instead.
        buttonCreate.isEnabled = false
        lifecycleScope.launch {
            val token = SessionManager(this@CreateGroupActivity).getToken()
            if (token.isNullOrBlank()) {
                Toast.makeText(this@CreateGroupActivity, "Сессия истекла", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            val client = TcpClient()
            try {
                if (client.connect()) {
                    val response = client.send(
                        WsMessage(type = "create_group", token = token, groupName = name, groupMembers = members)
                    )
                    // A null success counts as failure, and the server's message is shown when it
                    // gives one.
                    if (response.success == true) {
                        Toast.makeText(this@CreateGroupActivity, "Группа создана", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@CreateGroupActivity, response.message ?: "Не удалось создать", Toast.LENGTH_SHORT).show()
                        buttonCreate.isEnabled = true
                    }
                } else {
                    Toast.makeText(this@CreateGroupActivity, "Сервер недоступен", Toast.LENGTH_SHORT).show()
                    buttonCreate.isEnabled = true
                }
            } catch (e: Exception) {
                Toast.makeText(this@CreateGroupActivity, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                buttonCreate.isEnabled = true
            } finally {
                client.close()
            }
        }
    }
}
