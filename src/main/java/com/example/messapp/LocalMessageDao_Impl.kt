/*
 * Stores and reads chat message rows in the SQLite table local_messages through Room. Writes go
 * through one insert adapter that binds the fourteen fields of a LocalMessage to positional
 * parameters. Each read prepares a statement on the connection Room passes in, binds owner, peer
 * or serverId, steps through the rows and rebuilds LocalMessage objects by looking up column
 * indexes by name. Every query filters on owner, and most also on peer, so one owner and peer pair
 * forms a conversation ordered by serverId. observe returns a Flow that reruns its query when Room
 * reports a write to local_messages; every other method is a one-shot suspend call, and each
 * statement is closed inside the connection block that opened it.
 */
package com.example.messapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements LocalMessageDao against the given RoomDatabase; the class holds no message state of
 * its own, so every call reads from or writes to the database.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class LocalMessageDao_Impl(
  __db: RoomDatabase,
) : LocalMessageDao {
  /**
   * Assigned once in init from the constructor parameter of the same name; every method hands it
   * to performSuspending or createFlow, which supply the connection that each block prepares its
   * statement on.
   */
  private val __db: RoomDatabase

  /**
   * Shared by every insert call. With INSERT OR IGNORE, a row that breaks a uniqueness or key
   * constraint is skipped silently instead of raising an error, so a duplicate insert does not
   * throw.
   */
  private val __insertAdapterOfLocalMessage: EntityInsertAdapter<LocalMessage> =
    object : EntityInsertAdapter<LocalMessage>() {
      // nullif(?, 0) lets SQLite assign localId when the entity still has 0
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `local_messages` (`localId`,`owner`,`peer`,`serverId`,`fromUser`,`text`,`imageUrl`,`timestamp`,`failed`,`replyToId`,`replyToText`,`replyToUser`,`replyToDisplayName`,`replyToImageUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes 1 to 14 must follow the column order listed in createQuery. Adding,
      // removing or reordering a column means changing both places together, or values land in the
      // wrong column.
      protected override fun bind(statement: SQLiteStatement, entity: LocalMessage) {
        statement.bindLong(1, entity.localId)
        statement.bindText(2, entity.owner)
        statement.bindText(3, entity.peer)
        statement.bindLong(4, entity.serverId)
        statement.bindText(5, entity.fromUser)
        statement.bindText(6, entity.text)
        // Nullable fields are bound as SQL NULL rather than as text, so the isNull checks in the
        // read methods turn them back into Kotlin null.
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpImageUrl)
        }
        statement.bindLong(8, entity.timestamp)
        // SQLite has no boolean type, so failed is stored as 1 for true and 0 for false; the read
        // methods treat any nonzero value as true.
        val _tmp: Int = if (entity.failed) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        // replyToId is the only nullable numeric field; null is bound as NULL and not as 0, so a
        // stored 0 and a missing reply stay distinct.
        val _tmpReplyToId: Long? = entity.replyToId
        if (_tmpReplyToId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpReplyToId)
        }
        val _tmpReplyToText: String? = entity.replyToText
        if (_tmpReplyToText == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpReplyToText)
        }
        val _tmpReplyToUser: String? = entity.replyToUser
        if (_tmpReplyToUser == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpReplyToUser)
        }
        val _tmpReplyToDisplayName: String? = entity.replyToDisplayName
        if (_tmpReplyToDisplayName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpReplyToDisplayName)
        }
        val _tmpReplyToImageUrl: String? = entity.replyToImageUrl
        if (_tmpReplyToImageUrl == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpReplyToImageUrl)
        }
      }
    }

  /**
   * Copies the constructor argument into the field, which is declared without an initializer
   * above.
   */
  init {
    this.__db = __db
  }

  /**
   * Runs as a write (read-only flag false) inside a transaction (third flag true). When the
   * message carries localId 0, the value returned is the id SQLite assigned to the new row, which
   * the caller can use as that message's localId from then on.
   */
  public override suspend fun insert(message: LocalMessage): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfLocalMessage.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * Counts rows matching one owner, peer and serverId, so a result above 0 means that server
   * message is already stored for that conversation. It runs as a read-only call without a
   * transaction.
   */
  public override suspend fun count(
    owner: String,
    peer: String,
    serverId: Long,
  ): Int {
    val _sql: String = "SELECT COUNT(*) FROM local_messages WHERE owner = ? AND peer = ? AND serverId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex follows the placeholders in _sql from left to right: owner is 1, peer is 2 and
      // serverId is 3.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        _argIndex = 3
        _stmt.bindLong(_argIndex, serverId)
        val _tmp: Int
        // COUNT(*) yields one row even when nothing matches, so step() normally returns true and
        // the count is read from column 0; 0 is the result if no row comes back.
        if (_stmt.step()) {
          // The count is read as Long and narrowed to Int with toInt().
          _tmp = _stmt.getLong(0).toInt()
        } else {
          _tmp = 0
        }
        _tmp
      } finally {
        // The statement is closed in finally, so a failed bind or step does not leave it open on
        // the connection.
        _stmt.close()
      }
    }
  }

  /**
   * The Flow reruns the query and emits a new list whenever Room sees a write to local_messages,
   * which includes inserts made through insert here. It is not read-only (second argument false)
   * and holds no transaction.
   */
  public override fun observe(owner: String, peer: String): Flow<List<LocalMessage>> {
    val _sql: String =
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? ORDER BY serverId ASC"
    return createFlow(__db, false, arrayOf("local_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        // Column indexes are looked up by name once per run, before any row is stepped, so the
        // mapping does not depend on the column order that SELECT * returns; a missing column
        // throws instead of reading the wrong data.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToUser: Int = getColumnIndexOrThrow(_stmt, "replyToUser")
        val _columnIndexOfReplyToDisplayName: Int = getColumnIndexOrThrow(_stmt, "replyToDisplayName")
        val _columnIndexOfReplyToImageUrl: Int = getColumnIndexOrThrow(_stmt, "replyToImageUrl")
        // A conversation with no rows yields an empty list, never null.
        val _result: MutableList<LocalMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessage
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: Int
          // failed is read as a number and compared with 0, so a stored 0 gives false and 1, or
          // any other nonzero value, gives true.
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          val _tmpFailed: Boolean
          _tmpFailed = _tmp != 0
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToUser: String?
          if (_stmt.isNull(_columnIndexOfReplyToUser)) {
            _tmpReplyToUser = null
          } else {
            _tmpReplyToUser = _stmt.getText(_columnIndexOfReplyToUser)
          }
          val _tmpReplyToDisplayName: String?
          if (_stmt.isNull(_columnIndexOfReplyToDisplayName)) {
            _tmpReplyToDisplayName = null
          } else {
            _tmpReplyToDisplayName = _stmt.getText(_columnIndexOfReplyToDisplayName)
          }
          val _tmpReplyToImageUrl: String?
          if (_stmt.isNull(_columnIndexOfReplyToImageUrl)) {
            _tmpReplyToImageUrl = null
          } else {
            _tmpReplyToImageUrl = _stmt.getText(_columnIndexOfReplyToImageUrl)
          }
          // The arguments are positional and must follow LocalMessage's constructor parameter
          // order; several neighbours share a type, such as owner, peer, fromUser and text, so a
          // swap would still compile.
          _item =
              LocalMessage(_tmpLocalId,_tmpOwner,_tmpPeer,_tmpServerId,_tmpFromUser,_tmpText,_tmpImageUrl,_tmpTimestamp,_tmpFailed,_tmpReplyToId,_tmpReplyToText,_tmpReplyToUser,_tmpReplyToDisplayName,_tmpReplyToImageUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the message with the highest serverId in the conversation. For rows with serverIds 3,
   * 7 and 5, DESC LIMIT 1 yields the row with 7.
   */
  public override suspend fun last(owner: String, peer: String): LocalMessage? {
    val _sql: String =
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? ORDER BY serverId DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        // Same by-name column lookup as in observe; it runs before step(), so it works even when
        // the query matches no rows.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToUser: Int = getColumnIndexOrThrow(_stmt, "replyToUser")
        val _columnIndexOfReplyToDisplayName: Int = getColumnIndexOrThrow(_stmt, "replyToDisplayName")
        val _columnIndexOfReplyToImageUrl: Int = getColumnIndexOrThrow(_stmt, "replyToImageUrl")
        val _result: LocalMessage?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          val _tmpFailed: Boolean
          _tmpFailed = _tmp != 0
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToUser: String?
          if (_stmt.isNull(_columnIndexOfReplyToUser)) {
            _tmpReplyToUser = null
          } else {
            _tmpReplyToUser = _stmt.getText(_columnIndexOfReplyToUser)
          }
          val _tmpReplyToDisplayName: String?
          if (_stmt.isNull(_columnIndexOfReplyToDisplayName)) {
            _tmpReplyToDisplayName = null
          } else {
            _tmpReplyToDisplayName = _stmt.getText(_columnIndexOfReplyToDisplayName)
          }
          val _tmpReplyToImageUrl: String?
          if (_stmt.isNull(_columnIndexOfReplyToImageUrl)) {
            _tmpReplyToImageUrl = null
          } else {
            _tmpReplyToImageUrl = _stmt.getText(_columnIndexOfReplyToImageUrl)
          }
          _result =
              LocalMessage(_tmpLocalId,_tmpOwner,_tmpPeer,_tmpServerId,_tmpFromUser,_tmpText,_tmpImageUrl,_tmpTimestamp,_tmpFailed,_tmpReplyToId,_tmpReplyToText,_tmpReplyToUser,_tmpReplyToDisplayName,_tmpReplyToImageUrl)
        } else {
          // An owner with no stored messages for this peer ends up here.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every peer the owner has at least one stored message with, each peer once because of
   * DISTINCT. The query has no ORDER BY, so the list order is not fixed.
   */
  public override suspend fun peers(owner: String): List<String> {
    val _sql: String = "SELECT DISTINCT peer FROM local_messages WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only peer is selected, so it is always column 0 and no name lookup is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by owner, peer and serverId. If several rows share those three values,
   * LIMIT 1 returns one of them and which one is not specified.
   */
  public override suspend fun get(
    owner: String,
    peer: String,
    serverId: Long,
  ): LocalMessage? {
    val _sql: String =
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? AND serverId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        _argIndex = 3
        _stmt.bindLong(_argIndex, serverId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToUser: Int = getColumnIndexOrThrow(_stmt, "replyToUser")
        val _columnIndexOfReplyToDisplayName: Int = getColumnIndexOrThrow(_stmt, "replyToDisplayName")
        val _columnIndexOfReplyToImageUrl: Int = getColumnIndexOrThrow(_stmt, "replyToImageUrl")
        val _result: LocalMessage?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          val _tmpFailed: Boolean
          _tmpFailed = _tmp != 0
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToUser: String?
          if (_stmt.isNull(_columnIndexOfReplyToUser)) {
            _tmpReplyToUser = null
          } else {
            _tmpReplyToUser = _stmt.getText(_columnIndexOfReplyToUser)
          }
          val _tmpReplyToDisplayName: String?
          if (_stmt.isNull(_columnIndexOfReplyToDisplayName)) {
            _tmpReplyToDisplayName = null
          } else {
            _tmpReplyToDisplayName = _stmt.getText(_columnIndexOfReplyToDisplayName)
          }
          val _tmpReplyToImageUrl: String?
          if (_stmt.isNull(_columnIndexOfReplyToImageUrl)) {
            _tmpReplyToImageUrl = null
          } else {
            _tmpReplyToImageUrl = _stmt.getText(_columnIndexOfReplyToImageUrl)
          }
          _result =
              LocalMessage(_tmpLocalId,_tmpOwner,_tmpPeer,_tmpServerId,_tmpFromUser,_tmpText,_tmpImageUrl,_tmpTimestamp,_tmpFailed,_tmpReplyToId,_tmpReplyToText,_tmpReplyToUser,_tmpReplyToDisplayName,_tmpReplyToImageUrl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to Long, String or Boolean, so no
     * type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
