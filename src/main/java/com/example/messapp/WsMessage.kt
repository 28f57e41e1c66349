/*
 * Defines one flat serializable record whose only required field is the type string; every other
 * field is optional, so one record can carry any subset of user, message, dialog, group, image and
 * token data.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * Each field other than type has a default, so decoding input that omits a field gives null,
 * except badges, which becomes an empty list and is never null.
 */
@Serializable
data class WsMessage(
    val type: String,
    val username: String? = null,
    val displayName: String? = null,
    val email: String? = null,
    val password: String? = null,
    val message: String? = null,
    val success: Boolean? = null,
    val fromUser: String? = null,
    val toUser: String? = null,
    val text: String? = null,
    val timestamp: Long? = null,
    val messages: List<ChatMessage>? = null,
    val dialogs: List<DialogInfo>? = null,
    val token: String? = null,
    val groupId: Long? = null,
    val groupName: String? = null,
    val groupMembers: List<String>? = null,
    val groups: List<GroupInfo>? = null,
    val users: List<UserShort>? = null,
    val avatarUrl: String? = null,
    val avatarBase64: String? = null,
    val groupMembersFull: List<UserShort>? = null,
    val chatMessage: ChatMessage? = null,
    val dialogInfo: DialogInfo? = null,
    val fcmToken: String? = null,
    val profileColor: String? = null,
    val bio: String? = null,
    val imageBase64: String? = null,
    val imageUrl: String? = null,
    val groupCreator: String? = null,
    val badges: List<String> = emptyList(),
    val createdAt: Long? = null,
    val afterId: Long? = null,
    val replyToId: Long? = null,
    val query: String? = null
)
