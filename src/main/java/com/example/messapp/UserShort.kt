/*
 * Compact user profile record that kotlinx.serialization can encode and decode.
 */
package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * Input may omit any field with a default, but username and displayName must be present to decode.
 */
@Serializable
data class UserShort(
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val profileColor: String? = null,
    val bio: String? = null,
    val badges: List<String> = emptyList(),
    val createdAt: Long? = null
)
