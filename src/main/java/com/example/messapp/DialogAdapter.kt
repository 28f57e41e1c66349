/*
 * Shows a list of conversations in a RecyclerView, one row per dialog with its display name, last
 * message, badges and avatar, and passes the tapped row's fields to a callback supplied by the
 * caller. The adapter keeps its own mutable copy of the list, and submitList replaces that copy
 * wholesale. onCreateViewHolder inflates the rows, and onBindViewHolder fills each one by position
 * from the copy.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.android.material.imageview.ShapeableImageView

class DialogAdapter(
    initialDialogs: List<DialogInfo> = emptyList(),
    private val onClick: (username: String, displayName: String, groupId: Long?, isGroup: Boolean, avatarUrl: String?, profileColor: String?, bio: String?, badges: List<String>, createdAt: Long?) -> Unit
) : RecyclerView.Adapter<DialogAdapter.DialogViewHolder>() {

    /**
     * A separate copy, so submitList can clear and refill it without changing the list the caller
     * passed in.
     */
    private val dialogs = initialDialogs.toMutableList()

    fun submitList(newDialogs: List<DialogInfo>) {
        dialogs.clear()
        dialogs.addAll(newDialogs)
        // Every row is rebound, because no diff between the old and new items is computed.
        notifyDataSetChanged()
    }

    class DialogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val textUsername: TextView = view.findViewById(R.id.textUsername)
        val textLastMessage: TextView = view.findViewById(R.id.textLastMessage)
        val badgeContainer: LinearLayout = view.findViewById(R.id.badgeContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dialog, parent, false)
        return DialogViewHolder(view)
    }

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        val dialog = dialogs[position]

        holder.textUsername.text = dialog.displayName
        holder.textLastMessage.text = dialog.lastMessage
        BadgeHelper.renderBadges(holder.badgeContainer, dialog.badges)

        // Groups always get the launcher icon, and only one-to-one dialogs use avatarUrl.
        if (dialog.isGroup) {
            holder.imageAvatar.load(R.mipmap.ic_launcher_round)
        } else {
            val avatarUrl = dialog.avatarUrl
            if (!avatarUrl.isNullOrBlank()) {
                // Relative avatar paths are resolved against the server
                val url = if (avatarUrl.startsWith("http"))
                    // For example, "/a.png" becomes BASE_URL followed by "/a.png", while any value
                    // starting with "http", including "https", is used unchanged.
                    avatarUrl else "$BASE_URL$avatarUrl"
                holder.imageAvatar.load(url) {
                    placeholder(R.mipmap.ic_launcher_round)
                    error(R.mipmap.ic_launcher_round)
                }
            } else {
                // Setting the icon explicitly also replaces any image left over on a recycled row.
                holder.imageAvatar.load(R.mipmap.ic_launcher_round)
            }
        }

        // The listener is set again on each bind and captures this position's dialog, so a
        // recycled row reports its current item.
        holder.itemView.setOnClickListener {
            onClick(dialog.username, dialog.displayName, dialog.groupId, dialog.isGroup, dialog.avatarUrl, dialog.profileColor, dialog.bio, dialog.badges, dialog.createdAt)
        }
    }

    override fun getItemCount(): Int = dialogs.size

    companion object {
        private const val BASE_URL = "https://messapp.example"
    }
}
