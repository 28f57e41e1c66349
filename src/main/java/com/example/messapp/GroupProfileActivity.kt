/*
 * Shows a group's name and member list, and lets the user rename the group, add or remove members,
 * or leave it. onCreate reads the group id and name from the launching intent, binds the views and
 * buttons, and then calls loadGroupInfo. loadGroupInfo asks MessagingClient for the group's
 * details and rebuilds the screen from the reply. Renaming, removing and leaving each send one
 * WsMessage carrying the session token and act on the reply's success flag. Whether the current
 * user is the group's creator decides which editing controls are shown.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

class GroupProfileActivity : BaseActivity() {

    /**
     * Stays -1 when the intent has no GROUP_ID extra, and is then sent unchanged in every request.
     */
    var groupId: Long = -1L
    private var groupName = ""
    /**
     * Only loadGroupInfo sets this, so it stays empty until the first successful reply.
     */
    private var groupCreator = ""
    private var myUsername = ""

    private lateinit var editTextGroupName: EditText
    private lateinit var textMembersCount: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var buttonSave: Button
    private lateinit var buttonLeave: Button
    /**
     * Empty until a load succeeds. It is handed to AddGroupMemberActivity as EXISTING_MEMBERS.
     */
    private var memberUsernames: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_profile)

        applyInsetsToTopBar()
        groupId = intent.getLongExtra("GROUP_ID", -1L)
        groupName = intent.getStringExtra("GROUP_NAME") ?: ""
        // Falls back to an empty string when no username is stored. It is compared with the
        // creator's name on each load.
        myUsername = SessionManager(this).getUsername() ?: ""

        editTextGroupName = findViewById(R.id.editTextGroupName)
        textMembersCount = findViewById(R.id.textMembersCount)
        recyclerView = findViewById(R.id.recyclerViewMembers)
        buttonSave = findViewById(R.id.buttonSave)
        buttonLeave = findViewById(R.id.buttonLeave)

        val titleText = findViewById<TextView>(R.id.titleText)
        titleText.text = "Информация о группе"
        // Shows the name passed in the intent until the server's reply replaces it.
        editTextGroupName.setText(groupName)
        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        buttonSave.setOnClickListener { saveGroupName() }
        buttonLeave.setOnClickListener { confirmLeave() }

        // Must run after the views are bound, because the reply handler writes straight into them.
        loadGroupInfo()
    }

    fun loadGroupInfo() {
        lifecycleScope.launch {
            // Without a token the coroutine ends with no message, and the screen keeps what
            // onCreate set up.
            val token = SessionManager(this@GroupProfileActivity).getToken() ?: return@launch
            val response = MessagingClient.send(
                WsMessage(type = "get_group_info", groupId = groupId, token = token)
            )
            // A missing success flag (null) is treated the same as false.
            if (response.success != true) {
                Toast.makeText(this@GroupProfileActivity, response.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // Keeps the current name if the reply leaves the group name out.
            groupName = response.groupName ?: groupName
            groupCreator = response.groupCreator ?: ""
            editTextGroupName.setText(groupName)

            findViewById<TextView>(R.id.textGroupName).text = groupName

            val members = response.groupMembersFull ?: emptyList()
            textMembersCount.text = "${members.size} участников"
            memberUsernames = members.map { it.username }

            // Only the group's creator may rename it and manage members
            val isCreator = groupCreator == myUsername

            editTextGroupName.isEnabled = isCreator
            buttonSave.visibility = if (isCreator) View.VISIBLE else View.GONE

            val buttonAddMember = findViewById<ImageButton>(R.id.buttonAddMember)
            buttonAddMember.visibility = if (isCreator) View.VISIBLE else View.GONE
            // Every load sets the listener again, replacing the previous one.
            buttonAddMember.setOnClickListener { openAddMember() }

            // Each load installs a new adapter built from the fresh member list. Its remove
            // callback opens removeMember's confirmation dialog rather than removing at once.
            recyclerView.adapter = GroupMemberAdapter(members, isCreator) { username ->
                removeMember(username)
            }
        }
    }

    private fun openAddMember() {
        val intent = Intent(this, AddGroupMemberActivity::class.java)
        intent.putExtra("GROUP_ID", groupId)
        // putStringArrayListExtra only accepts an ArrayList, so the list is copied into one.
        intent.putStringArrayListExtra("EXISTING_MEMBERS", ArrayList(memberUsernames))
        startActivity(intent)
    }

    private fun saveGroupName() {
        val newName = editTextGroupName.text.toString().trim()
        // No request is sent for a blank name or an unchanged one. For example, typing "  Team "
        // when the name is "Team" trims to the same text, so nothing happens.
        if (newName.isEmpty() || newName == groupName) return
        lifecycleScope.launch {
            val token = SessionManager(this@GroupProfileActivity).getToken() ?: return@launch
            val response = MessagingClient.send(
                WsMessage(type = "update_group_name", groupId = groupId, groupName = newName, token = token)
            )
            if (response.success == true) {
                // The stored name changes only on success, so the check above still compares
                // against the last accepted name. On failure the field keeps the rejected text.
                groupName = newName
                findViewById<TextView>(R.id.textGroupName).text = newName
                Toast.makeText(this@GroupProfileActivity, "Название изменено", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@GroupProfileActivity, response.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Nothing is sent until the user confirms in the dialog.
     */
    private fun removeMember(username: String) {
        AlertDialog.Builder(this)
            .setTitle("Удалить участника")
            .setMessage("Удалить $username из группы?")
            .setPositiveButton("Удалить") { _, _ ->
                lifecycleScope.launch {
                    val token = SessionManager(this@GroupProfileActivity).getToken() ?: return@launch
                    val response = MessagingClient.send(
                        WsMessage(type = "remove_group_member", username = username,
                            groupId = groupId, token = token)
                    )
                    if (response.success == true) {
                        // After a removal the whole group info is fetched again, which refreshes
                        // the count, the list and memberUsernames together.
                        loadGroupInfo()
                    } else {
                        Toast.makeText(this@GroupProfileActivity, response.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun confirmLeave() {
        AlertDialog.Builder(this)
            .setTitle("Выйти из группы")
            .setMessage("Вы уверены, что хотите выйти из «$groupName»?")
            .setPositiveButton("Выйти") { _, _ ->
                lifecycleScope.launch {
                    val token = SessionManager(this@GroupProfileActivity).getToken() ?: return@launch
                    val response = MessagingClient.send(
                        WsMessage(type = "leave_group", groupId = groupId, token = token)
                    )
                    if (response.success == true) {
                        Toast.makeText(this@GroupProfileActivity, "Вы вышли из группы", Toast.LENGTH_SHORT).show()
                        // The screen closes only after the server confirms the leave. On failure
                        // it stays open and shows the error.
                        finish()
                    } else {
                        Toast.makeText(this@GroupProfileActivity, response.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
