/*
 * Lists the user's one-to-one dialog partners who are not yet in a group, and adds the tapped one
 * to that group. onCreate reads the group id and the current member usernames from the intent,
 * wires the views, then starts loadContacts. loadContacts fetches dialogs with the session token,
 * filters them, and shows either an empty-state text or a SelectableUserAdapter whose click calls
 * addMember. addMember sends an add request for the stored groupId and closes with RESULT_OK on
 * success.
 */
package com.example.messapp

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class AddGroupMemberActivity : BaseActivity() {

    /**
     * Stays -1 when the intent has no GROUP_ID, and is then sent to the server unchanged by
     * addMember.
     */
    private var groupId: Long = -1
    /**
     * Usernames to hide from the list; a missing extra gives an empty list, so every direct
     * contact is shown.
     */
    private lateinit var existingMembers: List<String>
    private lateinit var recyclerView: RecyclerView
    private lateinit var textEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_group_member)
        applyInsetsToTopBar()

        groupId = intent.getLongExtra("GROUP_ID", -1)
        existingMembers = intent.getStringArrayListExtra("EXISTING_MEMBERS") ?: emptyList()

        recyclerView  = findViewById(R.id.recyclerViewContacts)
        textEmpty     = findViewById(R.id.textEmpty)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        loadContacts()
    }

    private fun loadContacts() {
        lifecycleScope.launch {
            val token = SessionManager(this@AddGroupMemberActivity).getToken()
            // Without a token the screen closes instead of sending a request.
            if (token.isNullOrBlank()) {
                finish()
                return@launch
            }
            val resp = MessagingClient.send(WsMessage(type = "get_dialogs", token = token))
            // Example: dialogs alice (direct), team (group) and bob (direct), with existingMembers
            // [bob], leave only alice; null dialogs give an empty list and the empty state.
            val contacts = resp.dialogs?.filter { !it.isGroup }
                ?.filter { it.username !in existingMembers } ?: emptyList()

            if (contacts.isEmpty()) {
                recyclerView.visibility = View.GONE
                textEmpty.visibility = View.VISIBLE
                textEmpty.text = "Нет подходящих контактов"
            } else {
                recyclerView.visibility = View.VISIBLE
                textEmpty.visibility = View.GONE
                val users = contacts.map {
                    UserShort(it.username, it.displayName, it.avatarUrl, it.profileColor, it.bio, it.badges)
                }
                // The click callback adds the user at once, with no separate confirm step.
                recyclerView.adapter = SelectableUserAdapter(users, { false }) { username ->
                    addMember(username)
                }
            }
        }
    }

    private fun addMember(username: String) {
        lifecycleScope.launch {
            // A missing token ends this call silently, unlike loadContacts, which closes the
            // screen.
            val token = SessionManager(this@AddGroupMemberActivity).getToken() ?: return@launch
            val resp = MessagingClient.send(
                WsMessage(type = "add_group_member", groupId = groupId, username = username, token = token)
            )
            // Compared with true, so a null success counts as a failure.
            if (resp.success == true) {
                Toast.makeText(this@AddGroupMemberActivity, "Добавлено", Toast.LENGTH_SHORT).show()
                // Tells the calling activity that a member was added.
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@AddGroupMemberActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
