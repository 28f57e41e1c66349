/*
 * Shows one conversation, either one-to-one or a group, chosen by the IS_GROUP extra read in
 * onCreate. A one-to-one chat renders whatever ChatRepository.observe emits for the peer and asks
 * ChatRepository.sync to refresh that store. A group chat fetches its whole message list over
 * MessagingClient and fetches it again on every matching push. Both paths end in show, which swaps
 * the contents of the messages list that the adapter holds. Outgoing text, photos and replies all
 * pass through send, which reads and clears the reply state before launching the request, so a
 * reply id goes out with exactly one message.
 */
package com.example.messapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Переписка. Личный чат читается из локальной базы через [ChatRepository] (офлайн-первый),
 * групповой — прямо с сервера, так как групповые сообщения локально не хранятся.
 */
class ChatActivity : BaseActivity() {

    /**
     * Filled once from the launch intent in onCreate. For a one-to-one chat groupId stays -1 and
     * isGroup stays false, and every later branch tests isGroup rather than groupId.
     */
    private var peer = ""
    private var displayName = ""
    private var groupId = -1L
    private var isGroup = false

    /**
     * The adapter is built on this very list, so show refills it in place instead of assigning a
     * new one.
     */
    private val messages = mutableListOf<ChatMessage>()
    private lateinit var adapter: MessageAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var editTextMessage: EditText
    private lateinit var replyPreviewLayout: View

    /** The message being answered; its id goes with the next message sent. */
    private var replyTo: ChatMessage? = null

    /** Display names and avatars by username, for sender names, replies and group avatars. */
    private val names = mutableMapOf<String, String>()
    /**
     * Only loadGroupInfo fills this map, so in a one-to-one chat every avatar lookup by the
     * adapter returns null.
     */
    private val avatars = mutableMapOf<String, String?>()

    /**
     * The panel offers these 20 entries in an eight-column grid: two full rows and a third row of
     * four.
     */
    private val emojis = listOf(
        "😀", "😂", "😊", "😍", "😘", "😎", "🤔", "😢", "😡", "👍",
        "👎", "👏", "🙏", "💪", "🔥", "🎉", "❤️", "💔", "✅", "❌"
    )

    /**
     * Registered as a field initializer because the result launcher must exist before the activity
     * is started. A null Uri, as when the picker is cancelled, sends nothing.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { sendPhoto(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        applyInsetsToTopBar()

        peer = intent.getStringExtra("USERNAME") ?: ""
        // Without a display name, the title falls back to the raw username.
        displayName = intent.getStringExtra("DISPLAY_NAME") ?: peer
        groupId = intent.getLongExtra("GROUP_ID", -1L)
        isGroup = intent.getBooleanExtra("IS_GROUP", false)
        val avatarUrl = intent.getStringExtra("AVATAR_URL") ?: ""

        // This must run before the myUsername call and before any observe, sync or sendText call
        // below.
        ChatRepository.init(this)
        // The same normalised name that ChatRepository files messages under.
        val me = ChatRepository.myUsername() ?: ""
        names[me] = SessionManager(this).getDisplayName() ?: me
        // Only one-to-one chats seed the peer's name here; group members' names arrive later from
        // loadGroupInfo.
        if (!isGroup) names[peer] = displayName

        findViewById<TextView>(R.id.titleText).text = displayName
        findViewById<TextView>(R.id.subtitleText).text = if (isGroup) "Группа" else "@$peer"
        val imageAvatar = findViewById<ShapeableImageView>(R.id.imageAvatar)
        if (!isGroup && avatarUrl.isNotBlank()) {
            // A value starting with http is loaded as it is. Anything else is taken as a path on
            // the chat server and gets the server's base address in front. The launcher icon
            // covers both loading and failure.
            imageAvatar.load(if (avatarUrl.startsWith("http")) avatarUrl else "https://chat-server.example$avatarUrl") {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }
        } else {
            // Groups, and peers without an avatar, get the launcher icon.
            imageAvatar.load(R.mipmap.ic_launcher_round)
        }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        findViewById<View>(R.id.topBar).setOnClickListener { openProfile() }

        recyclerView = findViewById(R.id.recyclerViewMessages)
        // stackFromEnd keeps a short conversation at the bottom of the screen, next to the input.
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        // The name and avatar lambdas read the maps each time a row is bound, so names added later
        // by loadGroupInfo appear after the next notifyDataSetChanged. A username with no entry is
        // shown as it is. The last lambda runs on a long press of a message and starts a reply.
        adapter = MessageAdapter(messages, me, isGroup, { names[it] ?: it }, { avatars[it] }) { startReply(it) }
        recyclerView.adapter = adapter

        replyPreviewLayout = findViewById(R.id.replyPreviewLayout)
        findViewById<ImageButton>(R.id.buttonReplyCancel).setOnClickListener { cancelReply() }

        editTextMessage = findViewById(R.id.editTextMessage)
        val recyclerViewEmoji = findViewById<RecyclerView>(R.id.recyclerViewEmoji)
        recyclerViewEmoji.layoutManager = GridLayoutManager(this, 8)
        // A picked emoji goes to the end of the text, not to the cursor position.
        recyclerViewEmoji.adapter = EmojiAdapter(emojis) { editTextMessage.append(it) }
        findViewById<ImageButton>(R.id.buttonEmoji).setOnClickListener {
            recyclerViewEmoji.visibility =
                if (recyclerViewEmoji.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<ImageButton>(R.id.buttonAttach).setOnClickListener { pickImageLauncher.launch("image/*") }
        findViewById<ImageButton>(R.id.buttonSend).setOnClickListener {
            val text = editTextMessage.text.toString().trim()
            // A blank message sends nothing.
            if (text.isEmpty()) return@setOnClickListener
            // The field is cleared before the request, so a failed send does not put the text
            // back.
            editTextMessage.setText("")
            send(text)
        }

        if (isGroup) {
            lifecycleScope.launch {
                // When the repository is not ready, neither the group info nor the messages load,
                // and the list stays empty.
                if (!ChatRepository.ensureReady(this@ChatActivity)) return@launch
                // Info is loaded first, so member names and avatars are already in the maps when
                // the first list is shown.
                loadGroupInfo()
                loadGroupMessages()
            }
            // A group's new messages come only as pushes, so each one for this group reloads it.
            lifecycleScope.launch {
                MessagingClient.incomingFlow
                    .filter { it.type == "new_message" && it.chatMessage?.groupId == groupId }
                    .collect { loadGroupMessages() }
            }
        } else {
            // The local store is the source: sync and pushes fill it, and every change shows here.
            lifecycleScope.launch {
                // Each emission replaces the whole displayed list and scrolls to its end, with no
                // call needed from this screen.
                ChatRepository.observe(peer).collect { list -> show(list.map { it.toChatMessage() }) }
            }
            lifecycleScope.launch {
                if (ChatRepository.ensureReady(this@ChatActivity)) ChatRepository.sync(peer)
            }
        }
    }

    /**
     * Rebuilds the recipient from the stored owner. With owner me and fromUser me, toUser becomes
     * the peer; with fromUser the peer, toUser becomes me. The id is the server's id, which later
     * goes back as replyToId.
     */
    private fun LocalMessage.toChatMessage() = ChatMessage(
        fromUser = fromUser,
        toUser = if (fromUser == owner) peer else owner,
        text = text,
        timestamp = timestamp,
        imageUrl = imageUrl,
        id = serverId,
        replyToId = replyToId,
        replyToText = replyToText,
        replyToUser = replyToUser,
        replyToDisplayName = replyToDisplayName,
        replyToImageUrl = replyToImageUrl
    )

    /**
     * Replaces the rows wholesale, then scrolls to the newest message. An empty list has no row to
     * scroll to, so the scroll is skipped.
     */
    private fun show(list: List<ChatMessage>) {
        messages.clear()
        messages.addAll(list)
        adapter.notifyDataSetChanged()
        if (adapter.itemCount > 0) recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    private suspend fun loadGroupMessages() {
        // Without a token nothing is fetched, and a refused request leaves the rows already shown.
        val token = SessionManager(this).getToken() ?: return
        val resp = MessagingClient.send(WsMessage(type = "get_messages", token = token, groupId = groupId))
        if (resp.success == true) show(resp.messages ?: emptyList())
    }

    private suspend fun loadGroupInfo() {
        val token = SessionManager(this).getToken() ?: return
        val resp = MessagingClient.send(WsMessage(type = "get_group_info", groupId = groupId, token = token))
        if (resp.success != true) return
        // A missing member list counts as empty, so the subtitle then shows a count of 0.
        val members = resp.groupMembersFull ?: emptyList()
        members.forEach {
            names[it.username] = it.displayName
            avatars[it.username] = it.avatarUrl
        }
        findViewById<TextView>(R.id.subtitleText).text = "${members.size} участников"
        // Rows bound before the names arrived show raw usernames until this redraw.
        adapter.notifyDataSetChanged()
    }

    private fun startReply(msg: ChatMessage) {
        replyTo = msg
        replyPreviewLayout.visibility = View.VISIBLE
        // The preview uses the display name if one is known, otherwise the username. A photo
        // message gets a fixed label instead of its text.
        findViewById<TextView>(R.id.replyPreviewName).text = names[msg.fromUser] ?: msg.fromUser
        findViewById<TextView>(R.id.replyPreviewText).text =
            if (!msg.imageUrl.isNullOrBlank()) "📷 Фото" else msg.text
    }

    private fun cancelReply() {
        replyTo = null
        replyPreviewLayout.visibility = View.GONE
    }

    private fun sendPhoto(uri: Uri) {
        lifecycleScope.launch {
            // Encoding runs on the IO dispatcher, off the main thread. A null result means the
            // picture could not be encoded, so a toast is shown instead of a send.
            val base64 = withContext(Dispatchers.IO) { ProfileActivity.encodeImage(contentResolver, uri) }
            if (base64 == null) {
                Toast.makeText(this@ChatActivity, "Не удалось обработать картинку", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // A photo goes out with empty text.
            send("", base64)
        }
    }

    /**
     * A one-to-one text goes through ChatRepository, which stores it. Group messages and photos go
     * straight to the server; a photo in a one-to-one chat then reaches the store by sync.
     */
    private fun send(text: String, imageBase64: String? = null) {
        // The reply id is captured before cancelReply clears replyTo. Swapping these two lines
        // would send every reply without its target.
        val replyToId = replyTo?.id
        cancelReply()
        lifecycleScope.launch {
            if (!isGroup && imageBase64 == null) {
                val result = ChatRepository.sendText(peer, text, replyToId)
                if (!result.ok) Toast.makeText(this@ChatActivity, result.error, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Without a saved token, the message is dropped with no toast.
            val token = SessionManager(this@ChatActivity).getToken() ?: return@launch
            // Exactly one of toUser and groupId is set, depending on the chat kind.
            val resp = MessagingClient.send(
                WsMessage(
                    type = "send_message", token = token,
                    toUser = if (isGroup) null else peer, groupId = if (isGroup) groupId else null,
                    text = text, imageBase64 = imageBase64, replyToId = replyToId
                )
            )
            // The server pushes the message back, and that push reloads the group or syncs the chat.
            if (resp.success != true) {
                // A refusal without a server message falls back to a generic error text.
                Toast.makeText(this@ChatActivity, resp.message ?: "Ошибка отправки", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openProfile() {
        if (isGroup) {
            // Only the group id and the title shown here are passed on.
            startActivity(Intent(this, GroupProfileActivity::class.java).apply {
                putExtra("GROUP_ID", groupId)
                putExtra("GROUP_NAME", displayName)
            })
        } else {
            // The profile extras this chat was opened with are passed through unchanged;
            // CREATED_AT becomes 0 when it was absent.
            startActivity(Intent(this, UserProfileActivity::class.java).apply {
                putExtra("USERNAME", peer)
                putExtra("DISPLAY_NAME", displayName)
                putExtra("AVATAR_URL", intent.getStringExtra("AVATAR_URL"))
                putExtra("PROFILE_COLOR", intent.getStringExtra("PROFILE_COLOR"))
                putExtra("BIO", intent.getStringExtra("BIO"))
                putExtra("BADGES", intent.getStringArrayListExtra("BADGES"))
                putExtra("CREATED_AT", intent.getLongExtra("CREATED_AT", 0L))
            })
        }
    }
}
