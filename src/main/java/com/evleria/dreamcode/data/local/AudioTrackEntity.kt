/*
 * Declares the row type for the audio_tracks table that AudioTrackDao_Impl reads and writes.
 */
package com.evleria.dreamcode.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default localId of 0 lets inserts get a generated id, and a null localUri marks a track as
 * not downloaded.
 */
@Entity(tableName = "audio_tracks")
data class AudioTrackEntity(
    @PrimaryKey(autoGenerate = true)
    val localId: Int = 0,
    val productId: Int,
    val title: String,
    val url: String,
    val localUri: String?,
    val duration: String,
    val orderIndex: Int,
    val imageUrl: String = "",
    val mediaType: String = "audio",
    val content: String? = null,
    val locked: Boolean = false
)
