/*
 * Declares the Room database with its three entity tables and schema version 11, and exposes one
 * DAO for each table.
 */
package com.evleria.dreamcode.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ProductEntity::class, AudioTrackEntity::class, NotificationEntity::class], version = 11, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun productDao(): ProductDao
    abstract fun audioTrackDao(): AudioTrackDao
    abstract fun notificationDao(): NotificationDao
}
