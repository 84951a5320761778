/*
 * Declares the Room access to stored products: a per-user Flow query, a batch insert that replaces
 * rows whose keys match, and a delete that removes every row.
 */
package com.evleria.dreamcode.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {

    @Query("SELECT * FROM products WHERE userId = :userId")
    fun getProductsByUser(userId: Int): Flow<List<ProductEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProducts(products: List<ProductEntity>)

    @Query("DELETE FROM products")
    suspend fun clearProducts()
}
