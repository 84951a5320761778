/*
 * Implements ProductDao over a Room database. Inserts run as one suspending transaction through an
 * adapter whose SQL replaces conflicting rows. The per-user read returns a Flow that runs its
 * query again whenever the products table changes, and maps each row back to a ProductEntity by
 * column name. clearProducts empties the table, and that change reaches any open flows.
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
public class ProductDao_Impl(
  __db: RoomDatabase,
) : ProductDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfProductEntity: EntityInsertAdapter<ProductEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE deletes the row that conflicts on a primary or unique key and then inserts
    // the new one. Inserting product 7 a second time therefore overwrites its fields instead of
    // failing or being skipped.
    this.__insertAdapterOfProductEntity = object : EntityInsertAdapter<ProductEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `products` (`id`,`title`,`featuredImage`,`purchaseDate`,`status`,`duration`,`lessonsCount`,`categoryIds`,`userId`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
        // Int ids are bound as SQLite integers through toLong and read back with toInt.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.featuredImage)
        statement.bindText(4, entity.purchaseDate)
        statement.bindText(5, entity.status)
        // Duration, lessons count and category ids bind NULL when they are absent, and read back
        // as null through isNull.
        val _tmpDuration: String? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDuration)
        }
        val _tmpLessonsCount: Int? = entity.lessonsCount
        if (_tmpLessonsCount == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLessonsCount.toLong())
        }
        val _tmpCategoryIds: String? = entity.categoryIds
        if (_tmpCategoryIds == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCategoryIds)
        }
        statement.bindLong(9, entity.userId.toLong())
      }
    }
  }

  /**
   * The whole list is written in one transaction, so a failure partway through rolls back the rows
   * already written in this call. An empty list writes nothing.
   */
  public override suspend fun insertProducts(products: List<ProductEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProductEntity.insert(_connection, products)
  }

  public override fun getProductsByUser(userId: Int): Flow<List<ProductEntity>> {
    val _sql: String = "SELECT * FROM products WHERE userId = ?"
    // The Flow emits again after any change to the products table, including changes to other
    // users' rows. Each emission queries only this userId's rows.
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind happens inside the block, so every run of the query uses the same userId.
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfFeaturedImage: Int = getColumnIndexOrThrow(_stmt, "featuredImage")
        val _columnIndexOfPurchaseDate: Int = getColumnIndexOrThrow(_stmt, "purchaseDate")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfLessonsCount: Int = getColumnIndexOrThrow(_stmt, "lessonsCount")
        val _columnIndexOfCategoryIds: Int = getColumnIndexOrThrow(_stmt, "categoryIds")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // A user with no rows gets an empty list, not null.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpFeaturedImage: String
          _tmpFeaturedImage = _stmt.getText(_columnIndexOfFeaturedImage)
          val _tmpPurchaseDate: String
          _tmpPurchaseDate = _stmt.getText(_columnIndexOfPurchaseDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpLessonsCount: Int?
          if (_stmt.isNull(_columnIndexOfLessonsCount)) {
            _tmpLessonsCount = null
          } else {
            _tmpLessonsCount = _stmt.getLong(_columnIndexOfLessonsCount).toInt()
          }
          val _tmpCategoryIds: String?
          if (_stmt.isNull(_columnIndexOfCategoryIds)) {
            _tmpCategoryIds = null
          } else {
            _tmpCategoryIds = _stmt.getText(_columnIndexOfCategoryIds)
          }
          val _tmpUserId: Int
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _item = ProductEntity(_tmpId,_tmpTitle,_tmpFeaturedImage,_tmpPurchaseDate,_tmpStatus,_tmpDuration,_tmpLessonsCount,_tmpCategoryIds,_tmpUserId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Removes the products of every user, not only one user. Open getProductsByUser flows then emit
   * empty lists.
   */
  public override suspend fun clearProducts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM products"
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
