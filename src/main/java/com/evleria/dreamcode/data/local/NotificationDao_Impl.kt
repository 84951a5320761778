/*
 * Backs the notification inbox with a Room database. Writes run as suspending transactions, and
 * inserts go through one prepared adapter built in the constructor. Reads return Flows that run
 * their query again whenever the notifications table is written, so the inbox list and the unread
 * count follow inserts, markRead, markAllRead and pruneOld without being asked.
 */
package com.evleria.dreamcode.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one database and one insert adapter for its whole lifetime, and every method works through
 * them.
 */
@Suppress("ktlint", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UnusedImport", "WRONG_NULLABILITY_FOR_JAVA_OVERRIDE")
public class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfNotificationEntity: EntityInsertAdapter<NotificationEntity>
  init {
    this.__db = __db
    // The adapter's SQL uses INSERT OR IGNORE, so a row that clashes on id or on the unique
    // messageId is skipped instead of replacing the stored row, and the stored row keeps its read
    // flag.
    this.__insertAdapterOfNotificationEntity = object : EntityInsertAdapter<NotificationEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a fresh id.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `notifications` (`id`,`title`,`body`,`imageUrl`,`link`,`buttonText`,`buttonsJson`,`receivedAt`,`isRead`,`messageId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NotificationEntity) {
        // An id of 0 is what nullif turns into NULL. Any other id is written as given and, under
        // OR IGNORE, drops the insert if that id already exists.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
        val _tmpImageUrl: String? = entity.imageUrl
        // Nullable columns bind NULL explicitly, so an absent image URL, link, buttons JSON or
        // message id is stored as SQL NULL rather than as text.
        if (_tmpImageUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpImageUrl)
        }
        val _tmpLink: String? = entity.link
        if (_tmpLink == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLink)
        }
        statement.bindText(6, entity.buttonText)
        val _tmpButtonsJson: String? = entity.buttonsJson
        if (_tmpButtonsJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpButtonsJson)
        }
        statement.bindLong(8, entity.receivedAt)
        // The flag is stored as 1 or 0, the same values that markRead writes and getUnreadCount
        // tests against.
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpMessageId: String? = entity.messageId
        // SQLite treats NULLs as distinct in a unique index, so pushes without a messageId are
        // never de-duplicated against each other.
        if (_tmpMessageId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMessageId)
        }
      }
    }
  }

  /**
   * The id of the new row, or -1 when the unique messageId made the insert a no-op.
   */
  public override suspend fun insertNotification(notification: NotificationEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfNotificationEntity.insertAndReturnId(_connection, notification)
    _result
  }

  /**
   * Lists newest first by receivedAt, and emits a fresh full list after each write to the table.
   */
  public override fun getAllNotifications(): Flow<List<NotificationEntity>> {
    val _sql: String = "SELECT * FROM notifications ORDER BY receivedAt DESC"
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name on each run of the query, and a missing column
        // throws rather than reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfButtonText: Int = getColumnIndexOrThrow(_stmt, "buttonText")
        val _columnIndexOfButtonsJson: Int = getColumnIndexOrThrow(_stmt, "buttonsJson")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _result: MutableList<NotificationEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: NotificationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpLink: String?
          if (_stmt.isNull(_columnIndexOfLink)) {
            _tmpLink = null
          } else {
            _tmpLink = _stmt.getText(_columnIndexOfLink)
          }
          val _tmpButtonText: String
          _tmpButtonText = _stmt.getText(_columnIndexOfButtonText)
          val _tmpButtonsJson: String?
          if (_stmt.isNull(_columnIndexOfButtonsJson)) {
            _tmpButtonsJson = null
          } else {
            _tmpButtonsJson = _stmt.getText(_columnIndexOfButtonsJson)
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpIsRead: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as true.
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          val _tmpMessageId: String?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          }
          _item = NotificationEntity(_tmpId,_tmpTitle,_tmpBody,_tmpImageUrl,_tmpLink,_tmpButtonText,_tmpButtonsJson,_tmpReceivedAt,_tmpIsRead,_tmpMessageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id with no matching row updates nothing and does not fail.
   */
  public override suspend fun markRead(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE notifications SET isRead = 1 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Marks every row read, including rows that are already read.
   */
  public override suspend fun markAllRead(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE notifications SET isRead = 1"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Emits the count again after each change to the table, so a badge bound to it follows inserts,
   * reads and pruning.
   */
  public override fun getUnreadCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM notifications WHERE isRead = 0"
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row, so the fallback of 0 applies only if step finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the 200 rows with the latest receivedAt and deletes the rest. With 250 rows stored, the
   * 50 oldest are removed; with 200 or fewer, nothing is removed.
   */
  public override suspend fun pruneOld(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM notifications WHERE id NOT IN (SELECT id FROM notifications ORDER BY receivedAt DESC LIMIT 200)"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are listed, because every column maps directly to a SQLite integer or
     * text value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
