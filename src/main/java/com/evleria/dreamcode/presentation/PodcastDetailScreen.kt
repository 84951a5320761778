/*
 * Renders the detail page for one podcast from values and callbacks the caller supplies, and holds
 * no state of its own. The caller owns playback, download and favourite state; this screen only
 * reflects them and reports taps through the callbacks. What the page shows depends on two things:
 * isVideo decides whether the transport row appears, and the download flags pick exactly one of a
 * progress bar, the downloaded row or the download button.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.util.HtmlUtils

/**
 * One podcast: the audio controls (±15 s, speed, sleep timer) or, for a video podcast, the in-app
 * video player; then download with progress, or delete once downloaded, and the description.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PodcastDetailScreen(
    podcast: Podcast,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    speed: Float,
    sleepMin: Int,
    isDownloading: Boolean,
    isDownloaded: Boolean,
    downloadProgress: Float,
    isFavorite: Boolean,
    isVideo: Boolean,
    videoUrl: String,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onCycleSpeed: () -> Unit,
    onSleep: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
    onToggleFav: () -> Unit,
    onBack: () -> Unit
) {
    // The back icon, the seek icons, the delete icon and the download button content all come from
    // this holder rather than being built inline.
    val singletons = ComposableSingletonsPodcastDetailScreen
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(podcast.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = singletons.backIcon) },
                actions = {
                    IconButton(onClick = onToggleFav) {
                        // Only reflects isFavorite: a filled heart with a rose tint when true, an
                        // outline in the theme's variant colour when false. The actual toggle is
                        // left to onToggleFav.
                        Icon(
                            if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            "علاقه‌مندی",
                            tint = if (isFavorite) Color(0xFFE11D48) else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both conditions must hold. A video podcast with a blank videoUrl falls back to the
            // artwork below, yet it still loses the audio controls, because the check further down
            // tests isVideo alone.
            if (isVideo && videoUrl.isNotBlank()) {
                InAppVideoSection(videoUrl, podcast.title, podcast.imageUrl, podcast.duration, podcast.description, null)
            } else {
                // The artwork is forced square and cropped, so wide or tall images lose their
                // edges instead of leaving gaps.
                AsyncImage(
                    model = podcast.imageUrl,
                    contentDescription = podcast.title,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Crop
                )
            }
            Text(podcast.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            if (!isVideo) {
                // position, duration and the 15 000 steps below share one time unit, so onSeek
                // always receives a value in that unit.
                SeekBar(position, duration, onSeek)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onCycleSpeed) { Text(formatSpeed(speed), color = Color(0xFF0A6B8D), fontWeight = FontWeight.Bold) }
                    // Steps back 15 000, floored at zero. For example, position 9 000 gives 0, not
                    // -6 000.
                    IconButton(onClick = { onSeek((position - 15_000).coerceAtLeast(0)) }, content = singletons.rewindIcon)
                    PlayPauseButton(isPlaying, onPlayPause)
                    // Steps forward 15 000 and caps at duration only when duration is known.
                    // Position 50 000 with duration 60 000 gives 60 000; with duration 0 it gives
                    // 65 000, uncapped.
                    IconButton(
                        onClick = { onSeek(if (duration > 0) (position + 15_000).coerceAtMost(duration) else position + 15_000) },
                        content = singletons.forwardIcon
                    )
                    // The button only receives sleepMin for display; choosing or cycling the timer
                    // is up to onSleep.
                    SleepTimerButton(sleepMin, onSleep)
                }
            }
            when {
                // The branches are checked in order, so isDownloading wins even if isDownloaded is
                // also true. Only when both flags are false does the download button appear.
                isDownloading -> {
                    // The bar clamps progress to 0..1. The label below uses the raw value
                    // truncated toward zero, so 0.456 reads 45%.
                    LinearProgressIndicator(
                        progress = { downloadProgress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF0A6B8D)
                    )
                    Text("در حال دانلود ${(downloadProgress * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
                }
                isDownloaded -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.DownloadDone, null, Modifier.size(20.dp), tint = Color(0xFF16A34A))
                    Text("دانلود شده", modifier = Modifier.weight(1f).padding(horizontal = 8.dp), color = Color(0xFF16A34A))
                    // Delete is offered only in the downloaded state and goes straight to
                    // onDelete, with no confirmation here.
                    IconButton(onClick = onDelete, content = singletons.deleteDownloadIcon)
                }
                else -> OutlinedButton(onClick = onDownload, content = singletons.downloadButtonContent)
            }
            // The HTML is cleaned on every recomposition. If the cleaned text is blank, the whole
            // description block is left out.
            val description = HtmlUtils.cleanHtml(podcast.description)
            if (description.isNotBlank()) {
                Text(description, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
