/*
 * Maps AudioTrackEntity rows to and from the audio_tracks table to implement AudioTrackDao. Writes
 * run inside performSuspending on a writable connection wrapped in a transaction. Reads are built
 * with createFlow, which runs the query again and emits a new list whenever audio_tracks changes
 * through this database. Both read methods turn rows into entities the same way. Single-track
 * updates pick rows by productId plus title rather than by localId.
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

@Suppress("ktlint", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UnusedImport", "WRONG_NULLABILITY_FOR_JAVA_OVERRIDE")
public class AudioTrackDao_Impl(
  __db: RoomDatabase,
) : AudioTrackDao {
  /**
   * Database given at construction; every statement in this class is prepared on a connection
   * taken from it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertTracks call.
   */
  private val __insertAdapterOfAudioTrackEntity: EntityInsertAdapter<AudioTrackEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAudioTrackEntity = object : EntityInsertAdapter<AudioTrackEntity>() {
      // nullif(?, 0) turns a localId of 0, the entity default, into NULL so SQLite assigns a fresh
      // rowid: localId 0 gets a new id, while localId 5 is stored as 5. OR IGNORE skips a row that
      // breaks a constraint, such as an existing localId, without failing the batch.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `audio_tracks` (`localId`,`productId`,`title`,`url`,`localUri`,`duration`,`orderIndex`,`imageUrl`,`mediaType`,`content`,`locked`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Binds parameters 1 to 11 in the column order written in createQuery, so the two must
      // change together.
      protected override fun bind(statement: SQLiteStatement, entity: AudioTrackEntity) {
        statement.bindLong(1, entity.localId.toLong())
        statement.bindLong(2, entity.productId.toLong())
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.url)
        // Nullable columns are bound with bindNull explicitly when the value is absent.
        val _tmpLocalUri: String? = entity.localUri
        if (_tmpLocalUri == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLocalUri)
        }
        statement.bindText(6, entity.duration)
        statement.bindLong(7, entity.orderIndex.toLong())
        statement.bindText(8, entity.imageUrl)
        statement.bindText(9, entity.mediaType)
        val _tmpContent: String? = entity.content
        if (_tmpContent == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpContent)
        }
        // Booleans are stored as 1 or 0; the read path maps any nonzero value back to true.
        val _tmp: Int = if (entity.locked) 1 else 0
        statement.bindLong(11, _tmp.toLong())
      }
    }
  }

  /**
   * The whole list is inserted in one transaction; an empty list writes nothing.
   */
  public override suspend fun insertTracks(tracks: List<AudioTrackEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAudioTrackEntity.insert(_connection, tracks)
  }

  public override fun getTracksForProduct(productId: Int): Flow<List<AudioTrackEntity>> {
    // Ordering by orderIndex ascending gives the sequence in which a product's tracks are listed.
    val _sql: String = "SELECT * FROM audio_tracks WHERE productId = ? ORDER BY orderIndex ASC"
    // The false argument means the query is not wrapped in a transaction; the table list tells the
    // flow which invalidations trigger a re-run.
    return createFlow(__db, false, arrayOf("audio_tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if binding or reading throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, productId.toLong())
        // Column positions are resolved by name once per run, so SELECT * stays correct if the
        // column order changes; a missing column throws.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfLocked: Int = getColumnIndexOrThrow(_stmt, "locked")
        val _result: MutableList<AudioTrackEntity> = mutableListOf()
        // step returns false after the last row, so a product with no tracks emits an empty list.
        while (_stmt.step()) {
          val _item: AudioTrackEntity
          val _tmpLocalId: Int
          // Integer columns come back as Long and are narrowed to Int to match the entity fields.
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId).toInt()
          val _tmpProductId: Int
          _tmpProductId = _stmt.getLong(_columnIndexOfProductId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          // localUri and content are checked with isNull before getText because they are the only
          // nullable columns.
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpDuration: String
          _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLocked).toInt()
          // A stored 1 becomes true and 0 becomes false.
          _tmpLocked = _tmp != 0
          // Arguments are positional and must follow the entity constructor's parameter order.
          _item = AudioTrackEntity(_tmpLocalId,_tmpProductId,_tmpTitle,_tmpUrl,_tmpLocalUri,_tmpDuration,_tmpOrderIndex,_tmpImageUrl,_tmpMediaType,_tmpContent,_tmpLocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getDownloadedTracks(): Flow<List<AudioTrackEntity>> {
    // A track counts as downloaded when localUri is non-null; there is no ORDER BY, so row order
    // is up to SQLite.
    val _sql: String = "SELECT * FROM audio_tracks WHERE localUri IS NOT NULL"
    return createFlow(__db, false, arrayOf("audio_tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfLocked: Int = getColumnIndexOrThrow(_stmt, "locked")
        val _result: MutableList<AudioTrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AudioTrackEntity
          val _tmpLocalId: Int
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId).toInt()
          val _tmpProductId: Int
          _tmpProductId = _stmt.getLong(_columnIndexOfProductId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpDuration: String
          _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpLocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLocked).toInt()
          _tmpLocked = _tmp != 0
          _item = AudioTrackEntity(_tmpLocalId,_tmpProductId,_tmpTitle,_tmpUrl,_tmpLocalUri,_tmpDuration,_tmpOrderIndex,_tmpImageUrl,_tmpMediaType,_tmpContent,_tmpLocked)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every row with this productId and title is updated, and no match changes nothing. Passing null
   * drops the track from getDownloadedTracks and makes it deletable by clearNonDownloadedTracks.
   */
  public override suspend fun updateLocalUri(
    productId: Int,
    title: String,
    localUri: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE audio_tracks SET localUri = ? WHERE productId = ? AND title = ?"
    // use closes the statement once the update has run.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (localUri == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, localUri)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, productId.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, title)
      // A single step executes the UPDATE; the number of changed rows is not reported.
      _stmt.step()
    }
  }

  /**
   * Rows are selected by the same productId plus title rule as updateLocalUri.
   */
  public override suspend fun updateTrackLocked(
    productId: Int,
    title: String,
    locked: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE audio_tracks SET locked = ? WHERE productId = ? AND title = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: Int = if (locked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, productId.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, title)
      _stmt.step()
    }
  }

  /**
   * Deletes only this product's rows without a localUri, so downloaded tracks survive.
   */
  public override suspend fun clearNonDownloadedTracks(productId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM audio_tracks WHERE productId = ? AND localUri IS NULL"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, productId.toLong())
      _stmt.step()
    }
  }

  /**
   * Removes every row, whatever the product or download state.
   */
  public override suspend fun clearAllTracks(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM audio_tracks"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to an integer or text value without
     * a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
