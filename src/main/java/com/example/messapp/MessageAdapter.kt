/*
 * Turns a list of chat messages into RecyclerView rows, putting a date separator before each run
 * of messages from the same calendar day. currentItems walks the messages in order and adds a Date
 * item whenever the day key changes. getItemCount, getItemViewType and onBindViewHolder each
 * rebuild that list, so positions follow the current contents of messages. Message rows are styled
 * by whether the sender equals currentUser. In group chats they also show the sender's avatar and
 * coloured name. The callbacks supply display names and avatar URLs, and receive long-pressed
 * messages.
 */
package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MessageAdapter(
    private val messages: List<ChatMessage>,
    private val currentUser: String,
    private val isGroup: Boolean = false,
    private val getDisplayName: (String) -> String = { it },
    private val getAvatarUrl: (String) -> String? = { null },
    private val onReply: (ChatMessage) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_MESSAGE = 0
        private const val TYPE_DATE = 1

        private const val BASE_URL = "https://chat-server.example"

        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val dateFormatFull = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        private val dateFormatShort = SimpleDateFormat("d MMMM", Locale("ru"))

        /**
         * colorForUser picks from this palette, so a given username always gets the same name
         * colour.
         */
        private val avatarColors = intArrayOf(
            0xFFEF5350.toInt(), 0xFFAB47BC.toInt(), 0xFF5C6BC0.toInt(),
            0xFF29B6F6.toInt(), 0xFF26A69A.toInt(), 0xFF66BB6A.toInt(),
            0xFFFFA726.toInt(), 0xFF8D6E63.toInt()
        )
    }

    private sealed class Item {
        data class Date(val label: String) : Item()
        data class Message(val msg: ChatMessage) : Item()
    }

    // Example: messages on days A, A, B give [Date A, msg, msg, Date B, msg]. A separator is added
    // on every change of day key, so messages must be sorted by time or one day can get several
    // separators.
    private fun currentItems(): List<Item> {
        val result = mutableListOf<Item>()
        var lastDayKey: String? = null
        for (msg in messages) {
            val dayKey = dayKeyOf(msg.timestamp)
            if (dayKey != lastDayKey) {
                result.add(Item.Date(labelFor(msg.timestamp)))
                lastDayKey = dayKey
            }
            result.add(Item.Message(msg))
        }
        return result
    }

    // The key is the year and day-of-year in the default time zone. The year keeps the same day
    // number in different years apart.
    private fun dayKeyOf(timestamp: Long): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamp
        return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
    }

    // Returns the today or yesterday label. Otherwise it gives day and month in Russian, adding
    // the year only when it differs from the current year.
    private fun labelFor(timestamp: Long): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamp
        val now = Calendar.getInstance()

        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
            && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        ) return "Сегодня"

        // Subtracting one DAY_OF_YEAR on a clone rolls over the year boundary, so on a year's
        // first day yesterday falls in the previous year.
        val yesterday = now.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
            && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        ) return "Вчера"

        val fmt = if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) dateFormatShort else dateFormatFull
        return fmt.format(Date(timestamp))
    }

    inner class MessageVH(view: View) : RecyclerView.ViewHolder(view) {
        val row: LinearLayout = view.findViewById(R.id.messageRow)
        val avatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val column: LinearLayout = view.findViewById(R.id.messageColumn)
        val container: View = view.findViewById(R.id.messageContainer)
        val textSenderName: TextView = view.findViewById(R.id.textSenderName)
        val textMessage: TextView = view.findViewById(R.id.textMessage)
        val textTime: TextView = view.findViewById(R.id.textTime)
        val imageMessage: ShapeableImageView = view.findViewById(R.id.imageMessage)

        val replyContainer: LinearLayout = view.findViewById(R.id.replyContainer)
        val replyName: TextView = view.findViewById(R.id.replyName)
        val replyText: TextView = view.findViewById(R.id.replyText)
    }

    class DateVH(view: View) : RecyclerView.ViewHolder(view) {
        val textDate: TextView = view.findViewById(R.id.textDate)
    }

    // onCreateViewHolder inflates the layout matching this type, and any type other than
    // TYPE_MESSAGE gets the date separator layout.
    override fun getItemViewType(position: Int): Int {
        return when (currentItems()[position]) {
            is Item.Message -> TYPE_MESSAGE
            is Item.Date -> TYPE_DATE
        }
    }

    override fun getItemCount(): Int = currentItems().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_MESSAGE) {
            MessageVH(inflater.inflate(R.layout.item_message, parent, false))
        } else {
            DateVH(inflater.inflate(R.layout.item_date_separator, parent, false))
        }
    }

    // The casts rely on getItemViewType having reported the same kind for this position, which
    // holds while messages is unchanged.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = currentItems()[position]) {
            is Item.Message -> bindMessage(holder as MessageVH, item.msg)
            is Item.Date -> (holder as DateVH).textDate.text = item.label
        }
    }

    // Holders are recycled, so each optional part is explicitly shown or hidden here: the reply
    // preview, image, avatar and sender name. This keeps a previous message's state from showing
    // through.
    private fun bindMessage(holder: MessageVH, msg: ChatMessage) {
        val isMine = msg.fromUser == currentUser

        val screenWidth = holder.itemView.context.resources.displayMetrics.widthPixels
        // Caps the text at 65% of screen width, e.g. 702 px on a 1080 px screen.
        holder.textMessage.maxWidth = (screenWidth * 0.65).toInt()

        holder.textMessage.text = msg.text
        holder.textTime.text = timeFormat.format(Date(msg.timestamp))

        // The preview appears only for a reply that carries text or an image, and a quoted image
        // takes precedence over its text. The name falls back from display name to username, then
        // to empty.
        if (msg.replyToId != null && (msg.replyToText != null || msg.replyToImageUrl != null)) {
            holder.replyContainer.visibility = View.VISIBLE
            holder.replyName.text = msg.replyToDisplayName ?: msg.replyToUser ?: ""
            holder.replyText.text = if (!msg.replyToImageUrl.isNullOrBlank()) {
                "📷 Фото" // Выводим красивый текст с камерой
            } else {
                msg.replyToText ?: ""
            }
        } else {
            holder.replyContainer.visibility = View.GONE
        }

        val imageUrl = msg.imageUrl
        if (!imageUrl.isNullOrBlank()) {
            holder.imageMessage.visibility = View.VISIBLE

            // A URL starting with "http" is used as is. Otherwise it is treated as a server path,
            // e.g. "/img/1.png" is appended to BASE_URL.
            val fullUrl = if (imageUrl.startsWith("http")) imageUrl else "$BASE_URL$imageUrl"

            holder.imageMessage.load(fullUrl) {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }

            // The fade transition is applied only when the context is an Activity, since
            // overridePendingTransition is an Activity method.
            holder.imageMessage.setOnClickListener {
                val ctx = holder.itemView.context
                val intent = Intent(ctx, FullscreenImageActivity::class.java)
                intent.putExtra("IMAGE_URL", fullUrl)
                ctx.startActivity(intent)

                if (ctx is Activity) {
                    ctx.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
        } else {
            holder.imageMessage.visibility = View.GONE
        }

        // Avatars and names appear only for other people's messages in group chats.
        if (isGroup && !isMine) {
            holder.avatar.visibility = View.VISIBLE
            val avatarUrl = getAvatarUrl(msg.fromUser)
            if (!avatarUrl.isNullOrBlank()) {
                val fullAvatarUrl = if (avatarUrl.startsWith("http")) avatarUrl else "$BASE_URL$avatarUrl"
                holder.avatar.load(fullAvatarUrl) {
                    placeholder(R.mipmap.ic_launcher_round)
                    error(R.mipmap.ic_launcher_round)
                }
            } else {
                // Loading the launcher icon explicitly replaces any avatar left over from a
                // recycled row.
                holder.avatar.load(R.mipmap.ic_launcher_round)
            }
            holder.textSenderName.visibility = View.VISIBLE
            holder.textSenderName.text = getDisplayName(msg.fromUser)
            holder.textSenderName.setTextColor(colorForUser(msg.fromUser))
        } else {
            holder.avatar.visibility = View.GONE
            holder.textSenderName.visibility = View.GONE
        }

        // The cast requires messageRow's parent in item_message to be a FrameLayout, otherwise it
        // throws ClassCastException. Own messages align to the end, others to the start.
        val params = holder.row.layoutParams as FrameLayout.LayoutParams
        params.gravity = if (isMine) Gravity.END else Gravity.START
        holder.row.layoutParams = params

        if (isMine) {
            holder.container.setBackgroundResource(R.drawable.message_bubble_out)
            holder.textTime.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.time_on_out))
        } else {
            holder.container.setBackgroundResource(R.drawable.message_bubble_in)
            holder.textTime.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.time_on_in))
        }
        holder.textMessage.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.message_text))

        // Returning true consumes the long press after onReply runs.
        holder.itemView.setOnLongClickListener {
            onReply(msg)
            true
        }
    }

    // Adding the size before the second modulo keeps negative hash codes in range. For example,
    // hash -13 with 8 colours gives -5, then 3, so the index is 3.
    private fun colorForUser(username: String): Int {
        val hash = username.hashCode()
        return avatarColors[((hash % avatarColors.size) + avatarColors.size) % avatarColors.size]
    }
}
