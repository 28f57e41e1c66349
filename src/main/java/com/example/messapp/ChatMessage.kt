/*
 * Represents one chat message as a kotlinx-serializable value, with an optional recipient user or
 * group, image, sender badges, and a copy of the message it replies to.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * On decoding, fromUser, text and timestamp must be present, while any property with a default may
 * be left out.
 */
@Serializable 
data class ChatMessage(
    val fromUser: String,
    val toUser: String? = null, 
    val groupId: Long? = null, 
    val text: String,
    val timestamp: Long,
    val imageUrl: String? = null,
    val fromUserBadges: List<String> = emptyList(),
    val id: Long? = null,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToUser: String? = null,
    val replyToDisplayName: String? = null,
    val replyToImageUrl: String? = null
)
