/*
 * Shows a fixed list of UserShort rows from item_user, with the display name, badges drawn by
 * BadgeHelper and an avatar loaded with Coil. Tapping a row passes that user's fields to
 * onUserClick.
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

class UserAdapter(
    private val users: List<UserShort>,
    private val onUserClick: (username: String, displayName: String?, avatarUrl: String?, profileColor: String?, bio: String?, badges: List<String>, createdAt: Long) -> Unit
) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    companion object {
        /**
         * Prefix for avatar paths that do not already start with "http".
         */
        private const val BASE_URL = "https://messapp.example"
    }

    class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val textUsername: TextView = view.findViewById(R.id.textUsername)
        val badgeContainer: LinearLayout = view.findViewById(R.id.badgeContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        holder.textUsername.text = user.displayName
        BadgeHelper.renderBadges(holder.badgeContainer, user.badges)

        // A null or blank avatarUrl falls to the run branch. That branch still loads the launcher
        // icon explicitly, so a recycled holder does not keep the previous user's image.
        user.avatarUrl?.takeIf { it.isNotBlank() }?.let {
            val fullUrl = if (it.startsWith("http")) it else "$BASE_URL$it"
            holder.imageAvatar.load(fullUrl) {
                placeholder(R.mipmap.ic_launcher_round)
                // The same icon shows while loading and when loading fails.
                error(R.mipmap.ic_launcher_round)
            }
        } ?: run {
            holder.imageAvatar.load(R.mipmap.ic_launcher_round)
        }

        holder.itemView.setOnClickListener {
            // The raw avatarUrl is passed, not the prefixed one, and a null createdAt is sent as
            // 0L.
            onUserClick(
                user.username,
                user.displayName,
                user.avatarUrl,
                user.profileColor,
                user.bio,
                user.badges,
                user.createdAt ?: 0L
            )
        }
    }

    override fun getItemCount() = users.size
}
