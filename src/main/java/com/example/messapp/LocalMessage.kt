/*
 * Room entity holding one stored chat message, scoped to an owner and a peer conversation.
 */
package com.example.messapp

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique owner, peer and serverId index stores a server message at most once per conversation,
 * so a second insert of it collides.
 */
@Entity(
    tableName = "local_message",
    indices = [Index(value = ["owner", "peer", "serverId"], unique = true)]
)
data class LocalMessage(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val owner: String,
    val peer: String,
    val serverId: Long,
    val fromUser: String,
    val text: String,
    val imageUrl: String? = null,
    val timestamp: Long,
    val failed: Boolean = false,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToUser: String? = null,
    val replyToDisplayName: String? = null,
    val replyToImageUrl: String? = null
)
