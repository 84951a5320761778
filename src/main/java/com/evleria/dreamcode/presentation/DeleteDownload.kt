/*
 * Deletes a track's downloaded file if it exists, then clears the track's stored local URI in the
 * repository.
 */
package com.evleria.dreamcode.presentation

import android.net.Uri
import com.evleria.dreamcode.domain.model.AudioTrack
import java.io.File

suspend fun MainViewModel.deleteDownloadWork(track: AudioTrack) {
    track.localUri?.let { uriStr ->
        try {
            val uri = Uri.parse(uriStr)
            uri.path?.let { path ->
                val file = File(path)
                if (file.exists()) file.delete()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }
    // Runs even when there is no URI or deletion throws, so the stored URI is always cleared.
    repository.updateTrackLocalUri(track.productId, track.title, null)
}
