/*
 * Shows a list of users as rows with a name, an avatar and a checkbox. The adapter keeps no
 * selection state of its own: it reads selection through isSelected and reports a row click
 * through onToggle, both keyed by username. A click only calls onToggle, so the checkbox changes
 * only when the row is bound again.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.imageview.ShapeableImageView

class SelectableUserAdapter(
    private val users: List<UserShort>,
    private val isSelected: (String) -> Boolean,
    private val onToggle: (String) -> Unit
) : RecyclerView.Adapter<SelectableUserAdapter.VH>() {

    companion object {
        private const val BASE_URL = "https://messapp.example" // для аватарок
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val textUsername: TextView = view.findViewById(R.id.textUsername)
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_selectable_user, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Binds all three views on every call, so a recycled row never keeps another user's name,
        // tick or picture.
        val user = users[position]

        // Имя
        holder.textUsername.text = user.displayName

        // Чекбокс
        holder.checkBox.isChecked = isSelected(user.username)

        // Аватар (coil)
        val avatarUrl = user.avatarUrl
        if (!avatarUrl.isNullOrBlank()) {
            // Any value starting with "http" is used as it is, and https counts too; a relative
            // path such as "/a.png" gets BASE_URL put in front of it.
            val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl else BASE_URL + avatarUrl
            holder.imageAvatar.load(fullUrl) {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }
        } else {
            // Loading the launcher icon outright replaces any image left in a recycled view by a
            // previous user.
            holder.imageAvatar.load(R.mipmap.ic_launcher_round)
        }

        // Клик по строке — переключить выбор
        holder.itemView.setOnClickListener {
            // The lambda captures this binding's user, so a click toggles the user shown in the
            // row.
            onToggle(user.username)
        }
    }

    override fun getItemCount(): Int = users.size
}
