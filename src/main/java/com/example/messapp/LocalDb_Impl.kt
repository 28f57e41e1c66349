/*
 * Implements LocalDb for Room by creating, checking and clearing the local_messages table and
 * handing out one lazily built LocalMessageDao_Impl. Room calls createOpenDelegate when it opens
 * the file. The delegate creates the tables in a fresh database, compares the live schema with the
 * expected columns and index, and starts the invalidation tracker on each open. The table name
 * local_messages has to stay the same in the create, drop, validation, tracker and clear steps.
 */
package com.example.messapp

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalDb_Impl : LocalDb() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls to messages() still build
   * a single DAO.
   */
  private val _localMessageDao: Lazy<LocalMessageDao> = lazy {
    LocalMessageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must equal the version in LocalDb's @Database annotation; the first hash string is
    // the one createAllTables stores in room_master_table, so Room compares it with the stored
    // value when it opens an existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "cabb4b142b79393a9766660b66d48d95", "a6e84992e50955e55a362fea2747549b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only imageUrl and the five replyTo columns accept NULL; an insert that leaves any other
        // column null fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_messages` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner` TEXT NOT NULL, `peer` TEXT NOT NULL, `serverId` INTEGER NOT NULL, `fromUser` TEXT NOT NULL, `text` TEXT NOT NULL, `imageUrl` TEXT, `timestamp` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `replyToId` INTEGER, `replyToText` TEXT, `replyToUser` TEXT, `replyToDisplayName` TEXT, `replyToImageUrl` TEXT)")
        // Allows one row per (owner, peer, serverId), so a second insert of the same triple, such
        // as ("a", "b", 7), violates this constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_messages_owner_peer_serverId` ON `local_messages` (`owner`, `peer`, `serverId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 keeps exactly one row, which INSERT OR REPLACE overwrites instead of
        // adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cabb4b142b79393a9766660b66d48d95')")
      }

      // Under the destructive fallback set in LocalDb.create, Room drops the table here and then
      // rebuilds it through createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `local_messages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, so observers of local_messages are notified after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLocalMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, notNull, primary key position (1 for localId, 0 for
        // columns outside the key), default value and origin.
        _columnsLocalMessages.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("peer", TableInfo.Column("peer", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("serverId", TableInfo.Column("serverId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("fromUser", TableInfo.Column("fromUser", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToId", TableInfo.Column("replyToId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToUser", TableInfo.Column("replyToUser", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToDisplayName", TableInfo.Column("replyToDisplayName",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToImageUrl", TableInfo.Column("replyToImageUrl", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must mirror the index made in createAllTables: unique, on the same three columns, each
        // in ascending order.
        _indicesLocalMessages.add(TableInfo.Index("index_local_messages_owner_peer_serverId", true,
            listOf("owner", "peer", "serverId"), listOf("ASC", "ASC", "ASC")))
        val _infoLocalMessages: TableInfo = TableInfo("local_messages", _columnsLocalMessages,
            _foreignKeysLocalMessages, _indicesLocalMessages)
        // Reads the columns, foreign keys and indices that actually exist in the opened file.
        val _existingLocalMessages: TableInfo = read(connection, "local_messages")
        // Any difference, such as a missing column or a changed nullability, fails validation.
        // Room then refuses to open the database, and the message prints the expected and found
        // layouts side by side.
        if (!_infoLocalMessages.equals(_existingLocalMessages)) {
          return RoomOpenDelegate.ValidationResult(false,
              "local_messages(com.example.messapp.LocalMessage).\n Expected:\n" + _infoLocalMessages +
              "\n Found:\n" + _existingLocalMessages)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema has no FTS shadow tables or views, so only
    // local_messages is tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_messages")
  }

  public override fun clearAllTables() {
    // false because local_messages declares no foreign keys, matching the empty foreign key set
    // checked in onValidateSchema.
    super.performClear(false, "local_messages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room checks that the converters returned for this DAO are available before it is used.
    _typeConvertersMap.put(LocalMessageDao::class, LocalMessageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs exist, so schema changes go through the destructive fallback instead.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // Returns an empty list because no auto-migrations are declared.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance, which is built on first use.
   */
  public override fun messages(): LocalMessageDao = _localMessageDao.value
}
