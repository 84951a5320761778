/*
 * Supplies the concrete Room database behind AppDatabase. On first open it creates the products,
 * audio_tracks and notifications tables, their unique indexes and the room_master_table row
 * holding the schema identity hash. On later opens it checks each existing table against the
 * expected columns and indexes. The open delegate, the invalidation tracker and clearAllTables all
 * name the same three tables, so adding an entity means updating every one of those places
 * together. The three DAOs are built lazily on first request and reused after that.
 */
package com.evleria.dreamcode.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first productDao() call and cached by lazy, whose default mode is synchronized,
   * so threads racing on that first call still share one ProductDao_Impl.
   */
  private val _productDao: Lazy<ProductDao> = lazy {
    ProductDao_Impl(this)
  }

  private val _audioTrackDao: Lazy<AudioTrackDao> = lazy {
    AudioTrackDao_Impl(this)
  }

  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }


  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11,
        "8f5afb3b492e034196f3641fcec4cce6", "31399e0bbae5a7218e1d07ad4c0a495a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The products id is a plain INTEGER primary key with no AUTOINCREMENT, so the caller must
        // supply every id, and inserting a row whose id already exists conflicts with that row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `featuredImage` TEXT NOT NULL, `purchaseDate` TEXT NOT NULL, `status` TEXT NOT NULL, `duration` TEXT, `lessonsCount` INTEGER, `categoryIds` TEXT, `userId` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // localId is AUTOINCREMENT, so every inserted row, including one that replaces an older
        // row, receives a fresh localId; rows are told apart by the (productId, title) index
        // below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audio_tracks` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `productId` INTEGER NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `localUri` TEXT, `duration` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `imageUrl` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `content` TEXT, `locked` INTEGER NOT NULL)")
        // This unique pair is the conflict target for AudioTrackDao.insertTracks with REPLACE: a
        // track with the same productId and title deletes the old row, localUri included, and
        // inserts the new one. updateLocalUri and updateTrackLocked also find rows by this pair.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_tracks_productId_title` ON `audio_tracks` (`productId`, `title`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `imageUrl` TEXT, `link` TEXT, `buttonText` TEXT NOT NULL, `buttonsJson` TEXT, `receivedAt` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `messageId` TEXT)")
        // messageId is nullable, and SQLite counts NULLs as distinct in a unique index, so any
        // number of notifications without a messageId can be stored while two with the same
        // messageId conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notifications_messageId` ON `notifications` (`messageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with the fixed key 42 keeps room_master_table at a single row holding
        // the current hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8f5afb3b492e034196f3641fcec4cce6')")
      }

      // Drops only the entity tables; room_master_table is left for createAllTables to overwrite.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `audio_tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `notifications`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on each open, so Flow queries such as
        // getTracksForProduct re-emit after writes to their tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with the one read from the
      // file, in the order products, audio_tracks, notifications. The first mismatch returns a
      // failure naming that table with its expected and found layouts, and the remaining tables
      // are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsProducts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are column name, type, not-null flag, position in the primary key, default
        // value, and a source value used the same way for every column. Position 1 marks the sole
        // key column, and 0 marks a column outside the key.
        _columnsProducts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsProducts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsProducts.put("featuredImage", TableInfo.Column("featuredImage", "TEXT", true, 0,
            null, 1))
        _columnsProducts.put("purchaseDate", TableInfo.Column("purchaseDate", "TEXT", true, 0, null,
            1))
        _columnsProducts.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsProducts.put("duration", TableInfo.Column("duration", "TEXT", false, 0, null, 1))
        _columnsProducts.put("lessonsCount", TableInfo.Column("lessonsCount", "INTEGER", false, 0,
            null, 1))
        _columnsProducts.put("categoryIds", TableInfo.Column("categoryIds", "TEXT", false, 0, null,
            1))
        _columnsProducts.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, 1))
        val _foreignKeysProducts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProducts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProducts: TableInfo = TableInfo("products", _columnsProducts, _foreignKeysProducts,
            _indicesProducts)
        val _existingProducts: TableInfo = read(connection, "products")
        // TableInfo equality covers columns, foreign keys and indices, so changing only the
        // nullability of duration, for example, fails validation.
        if (!_infoProducts.equals(_existingProducts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |products(com.evleria.dreamcode.data.local.ProductEntity).
              | Expected:
              |""".trimMargin() + _infoProducts + """
              | Found:
              |""".trimMargin() + _existingProducts)
        }
        val _columnsAudioTracks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAudioTracks.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null, 1))
        _columnsAudioTracks.put("productId", TableInfo.Column("productId", "INTEGER", true, 0, null,
            1))
        _columnsAudioTracks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsAudioTracks.put("url", TableInfo.Column("url", "TEXT", true, 0, null, 1))
        _columnsAudioTracks.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0, null, 1))
        _columnsAudioTracks.put("duration", TableInfo.Column("duration", "TEXT", true, 0, null, 1))
        _columnsAudioTracks.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0,
            null, 1))
        _columnsAudioTracks.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        _columnsAudioTracks.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null, 1))
        _columnsAudioTracks.put("content", TableInfo.Column("content", "TEXT", false, 0, null, 1))
        _columnsAudioTracks.put("locked", TableInfo.Column("locked", "INTEGER", true, 0, null, 1))
        val _foreignKeysAudioTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAudioTracks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must match the index created in createAllTables exactly, including its name, the unique
        // flag and the column order (productId, then title), or validation fails.
        _indicesAudioTracks.add(TableInfo.Index("index_audio_tracks_productId_title", true,
            listOf("productId", "title"), listOf("ASC", "ASC")))
        val _infoAudioTracks: TableInfo = TableInfo("audio_tracks", _columnsAudioTracks,
            _foreignKeysAudioTracks, _indicesAudioTracks)
        val _existingAudioTracks: TableInfo = read(connection, "audio_tracks")
        if (!_infoAudioTracks.equals(_existingAudioTracks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |audio_tracks(com.evleria.dreamcode.data.local.AudioTrackEntity).
              | Expected:
              |""".trimMargin() + _infoAudioTracks + """
              | Found:
              |""".trimMargin() + _existingAudioTracks)
        }
        val _columnsNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotifications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsNotifications.put("body", TableInfo.Column("body", "TEXT", true, 0, null, 1))
        _columnsNotifications.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            1))
        _columnsNotifications.put("link", TableInfo.Column("link", "TEXT", false, 0, null, 1))
        _columnsNotifications.put("buttonText", TableInfo.Column("buttonText", "TEXT", true, 0, null,
            1))
        _columnsNotifications.put("buttonsJson", TableInfo.Column("buttonsJson", "TEXT", false, 0,
            null, 1))
        _columnsNotifications.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0,
            null, 1))
        _columnsNotifications.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, 1))
        _columnsNotifications.put("messageId", TableInfo.Column("messageId", "TEXT", false, 0, null,
            1))
        val _foreignKeysNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNotifications.add(TableInfo.Index("index_notifications_messageId", true,
            listOf("messageId"), listOf("ASC")))
        val _infoNotifications: TableInfo = TableInfo("notifications", _columnsNotifications,
            _foreignKeysNotifications, _indicesNotifications)
        val _existingNotifications: TableInfo = read(connection, "notifications")
        if (!_infoNotifications.equals(_existingNotifications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notifications(com.evleria.dreamcode.data.local.NotificationEntity).
              | Expected:
              |""".trimMargin() + _infoNotifications + """
              | Found:
              |""".trimMargin() + _existingNotifications)
        }
        // Reached only when all three tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are declared, so the tracker watches just the three entity tables by
   * name.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "products", "audio_tracks",
        "notifications")
  }

  /**
   * Empties the rows of the three entity tables and keeps their schema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "products", "audio_tracks", "notifications")
  }

  /**
   * Pairs each DAO with the type converters its implementation reports, which Room checks against
   * the converters the database was built with.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ProductDao::class, ProductDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AudioTrackDao::class, AudioTrackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty: no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto-migrations, so opening a file with an older version depends on migrations or a
   * fallback configured on the database builder.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same cached instance on every call.
   */
  public override fun productDao(): ProductDao = _productDao.value

  public override fun audioTrackDao(): AudioTrackDao = _audioTrackDao.value

  public override fun notificationDao(): NotificationDao = _notificationDao.value
}
