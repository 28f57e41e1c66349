/*
 * Binds a fixed list of group members into rows that show a display name, an avatar and a remove
 * button. onCreateViewHolder inflates item_group_member and VH caches its three views once, so
 * onBindViewHolder only fills them for each position. The remove button appears only when
 * isCreator is true, and a tap passes the member's username, not the display name, to onRemove.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.android.material.imageview.ShapeableImageView

class GroupMemberAdapter(
    private val members: List<UserShort>,
    private val isCreator: Boolean,
    private val onRemove: (String) -> Unit
) : RecyclerView.Adapter<GroupMemberAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val textUsername: TextView = view.findViewById(R.id.textUsername)
        val buttonRemove: ImageButton = view.findViewById(R.id.buttonRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group_member, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val member = members[position]
        holder.textUsername.text = member.displayName
        val avatarUrl = member.avatarUrl
        // Null, empty or whitespace-only URLs skip the network load; a non-blank path such as
        // "/a.png" becomes BASE_URL + "/a.png", while a value starting with "http" (including
        // "https") is used as is.
        if (!avatarUrl.isNullOrBlank()) {
            // Relative avatar paths are resolved against the server base URL
            val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl else "$BASE_URL$avatarUrl"
            // The same launcher icon serves both while loading and when the load fails.
            holder.imageAvatar.load(fullUrl) {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }
        } else {
            // Loading the icon explicitly makes a recycled row stop showing the previous member's
            // avatar.
            holder.imageAvatar.load(R.mipmap.ic_launcher_round)
        }
        if (isCreator) {
            holder.buttonRemove.visibility = View.VISIBLE
            // The listener is replaced on every bind and captures this bind's member, so a
            // recycled row reports the username of the member it currently shows.
            holder.buttonRemove.setOnClickListener {
                onRemove(member.username)
            }
        } else {
            // GONE rather than INVISIBLE, so the row reserves no space for the button.
            holder.buttonRemove.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = members.size

    companion object {
        private const val BASE_URL = "https://chat-server.example"
    }
}
