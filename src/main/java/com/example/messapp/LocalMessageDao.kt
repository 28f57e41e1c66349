/*
 * Room queries over local_message, each filtered by owner, for inserting messages and reading
 * conversations, their latest message, peers, or one server message.
 */
package com.example.messapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalMessageDao {

    /**
     * IGNORE skips a row that clashes with the owner, peer and serverId unique index, and Room
     * then returns -1 instead of the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: LocalMessage): Long

    @Query("""
        SELECT * FROM local_message
        WHERE owner = :owner AND peer = :peer
        ORDER BY timestamp ASC
    """)
    /**
     * The Flow re-emits the whole ascending list whenever the table changes.
     */
    fun observe(owner: String, peer: String): Flow<List<LocalMessage>>

    @Query("""
        SELECT * FROM local_message
        WHERE owner = :owner AND peer = :peer
        ORDER BY timestamp DESC
        LIMIT 1
    """)
    /**
     * Returns null when the conversation has no rows.
     */
    suspend fun last(owner: String, peer: String): LocalMessage?

    @Query("SELECT DISTINCT peer FROM local_message WHERE owner = :owner")
    suspend fun peers(owner: String): List<String>

    @Query("SELECT * FROM local_message WHERE owner = :owner AND peer = :peer AND serverId = :serverId")
    suspend fun get(owner: String, peer: String, serverId: Long): LocalMessage?

    @Query("SELECT COUNT(*) FROM local_message WHERE owner = :owner AND peer = :peer AND serverId = :serverId")
    suspend fun count(owner: String, peer: String, serverId: Long): Int
}
