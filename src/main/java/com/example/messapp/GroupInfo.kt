package com.example.messapp

import kotlinx.serialization.Serializable

/**
 * A group as listed in WsMessage.groups.
 */
@Serializable
data class GroupInfo(
    val groupId: Long,
    val groupName: String
)
