/*
 * Declares the Room database that holds only LocalMessage rows at schema version 2, stored in one
 * named file.
 */
package com.example.messapp

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [LocalMessage::class],
    version = 2,
    exportSchema = false
)
abstract class LocalDb : RoomDatabase() {
    abstract fun messages(): LocalMessageDao

    companion object {
        fun create(context: Context): LocalDb {
            // Any version change with no matching migration drops and recreates the tables, which
            // discards the stored messages instead of throwing.
            return Room
                .databaseBuilder(context.applicationContext, LocalDb::class.java, "messapp_local.db")
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
