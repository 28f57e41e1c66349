/*
 * Shows a fixed list of emoji strings in a RecyclerView, one text cell per string, and passes each
 * tapped string to the caller's callback.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EmojiAdapter(
    private val emojis: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<EmojiAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val textEmoji: TextView = view.findViewById(R.id.textEmoji)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Passing attachToRoot as false leaves attaching the row to RecyclerView.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_emoji, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val emoji = emojis[position]
        holder.textEmoji.text = emoji
        // Each bind replaces the listener, so a recycled holder reports its current emoji, not an
        // earlier one.
        holder.textEmoji.setOnClickListener { onClick(emoji) }
    }

    override fun getItemCount() = emojis.size
}
