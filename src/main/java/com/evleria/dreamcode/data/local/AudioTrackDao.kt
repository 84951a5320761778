/*
 * Declares the Room queries for the audio_tracks table, which holds each product's tracks, their
 * lock state and the local file path of downloaded ones. Tracks are found by the unique
 * (productId, title) pair, and the Flow queries re-emit whenever the table changes.
 */
package com.evleria.dreamcode.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AudioTrackDao {

    /** Tracks in the order the server gives them (orderIndex). */
    @Query("SELECT * FROM audio_tracks WHERE productId = :productId ORDER BY orderIndex ASC")
    fun getTracksForProduct(productId: Int): Flow<List<AudioTrackEntity>>

    /**
     * With the unique (productId, title) index, a track already stored is deleted and re-inserted,
     * so any localUri it had is lost unless the new entity carries it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTracks(tracks: List<AudioTrackEntity>)

    /**
     * A null localUri marks the track as not downloaded; if no row matches the pair, nothing is
     * changed.
     */
    @Query("UPDATE audio_tracks SET localUri = :localUri WHERE productId = :productId AND title = :title")
    suspend fun updateLocalUri(productId: Int, title: String, localUri: String?)

    /** Persists the access-lock state of a track. */
    @Query("UPDATE audio_tracks SET locked = :locked WHERE productId = :productId AND title = :title")
    suspend fun updateTrackLocked(productId: Int, title: String, locked: Boolean)

    @Query("SELECT * FROM audio_tracks WHERE localUri IS NOT NULL")
    fun getDownloadedTracks(): Flow<List<AudioTrackEntity>>

    /**
     * Keeps rows that have a localUri, so downloaded tracks of the product survive a refresh.
     */
    @Query("DELETE FROM audio_tracks WHERE productId = :productId AND localUri IS NULL")
    suspend fun clearNonDownloadedTracks(productId: Int)

    @Query("DELETE FROM audio_tracks")
    suspend fun clearAllTracks()
}
