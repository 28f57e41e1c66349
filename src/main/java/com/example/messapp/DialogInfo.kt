/*
 * Serializable record of a conversation's name, latest message and profile details; properties
 * with defaults may be omitted from input when decoding with kotlinx.serialization.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

@Serializable
data class DialogInfo(
    val username: String,
    val displayName: String,
    val lastMessage: String,
    val lastTimestamp: Long,
    val groupId: Long? = null,
    val isGroup: Boolean = false,
    val avatarUrl: String? = null,
    val profileColor: String? = null,
    val bio: String? = null,
    val badges: List<String> = emptyList(),
    val createdAt: Long? = null
)
