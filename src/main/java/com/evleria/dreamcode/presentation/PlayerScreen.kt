/*
 * Builds the course player as one LazyColumn driven entirely by parameters. It shows a header with
 * a favourite toggle, the media, the title, a seek bar and transport row for non-video tracks, and
 * finally the numbered track list. The two indexes are independent: trackIndex picks which track
 * the media area and title show, while currentTrackIndex highlights a row in the list, so they can
 * differ. A track counts as video when its mediaType is "video" or its URL passes isVideoMediaUrl.
 * Video tracks replace the cover with InAppVideoSection and drop the seek and transport controls.
 * Small helpers at the end format time and speed for display.
 */
package com.evleria.dreamcode.presentation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Product

/**
 * Accent color shared by the seek bar, the play button, the speed label, the sleep-timer highlight
 * and the current row's tint and number.
 */
private val Primary = Color(0xFF0A6B8D)

/**
 * A course's player: the playing track (its cover, or a video track in the in-app player with the
 * user's phone as watermark), seek bar, transport, speed and sleep timer, then the track list.
 */
@Composable
fun PlayerScreen(
    product: Product,
    tracks: List<AudioTrack>,
    isTracksLoading: Boolean,
    trackIndex: Int,
    currentTrackIndex: Int,
    isPlaying: Boolean,
    currentSpeed: Float,
    sleepTimerMinutes: Int,
    currentPosition: Long,
    duration: Long,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onBack: () -> Unit,
    onPlayTrack: (Int) -> Unit,
    onPlay: () -> Unit,
    onDownloadTrack: (AudioTrack) -> Unit,
    onSeekTo: (Long) -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onCycleSpeed: () -> Unit,
    onSetSleepTimer: () -> Unit,
    isTrackDownloaded: (AudioTrack) -> Boolean,
    userPhone: String
) {
    val singletons = ComposableSingletonsPlayerScreen
    // getOrNull tolerates an index outside the list, for example while tracks are still loading.
    // In that case the cover falls back to the product image and the title to the product title.
    val track = tracks.getOrNull(trackIndex)
    // A track with an unset or different mediaType still counts as video when its URL is
    // recognised as one.
    val isVideo = track != null && (track.mediaType == "video" || isVideoMediaUrl(track.url))

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = singletons.getCollapseIcon())
                Text(
                    product.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        "علاقه‌مندی",
                        tint = if (isFavorite) Color(0xFFE11D48) else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        item {
            if (isVideo) {
                // isVideo is only true when track is non-null. A downloaded localUri is preferred
                // over the remote url, and a blank track image falls back to the product's
                // featured image.
                InAppVideoSection(track.localUri ?: track.url, track.title, track.imageUrl.ifBlank { product.featuredImage }, track.duration, track.content, userPhone)
            } else {
                // ifBlank { null } lets a blank track image fall through to the product image,
                // just as a null track does.
                AsyncImage(
                    model = track?.imageUrl?.ifBlank { null } ?: product.featuredImage,
                    contentDescription = product.title,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
        item {
            Text(
                track?.title ?: product.title,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
        // Only non-video tracks get the seek bar and transport row here.
        if (!isVideo) {
            item { SeekBar(currentPosition, duration, onSeekTo) }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // The speed label shows the current speed, for example 1.25x, and tapping it
                    // calls onCycleSpeed; the next value is chosen by the caller.
                    TextButton(onClick = onCycleSpeed) { Text(formatSpeed(currentSpeed), color = Primary, fontWeight = FontWeight.Bold) }
                    IconButton(onClick = onSkipPrevious) { Icon(Icons.Default.SkipPrevious, "قبلی", Modifier.size(32.dp)) }
                    PlayPauseButton(isPlaying, onPlay)
                    IconButton(onClick = onSkipNext) { Icon(Icons.Default.SkipNext, "بعدی", Modifier.size(32.dp)) }
                    SleepTimerButton(sleepTimerMinutes, onSetSleepTimer)
                }
            }
        }
        item { Text("جلسات دوره", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
        // The spinner shows only while loading with nothing to list yet. A reload over existing
        // tracks keeps the old rows visible instead.
        if (isTracksLoading && tracks.isEmpty()) {
            item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Primary) } }
        }
        // Rows have no key, so they are identified by position; inserting a track earlier in the
        // list shifts every later row's state.
        items(tracks.size) { index ->
            val t = tracks[index]
            val isCurrent = index == currentTrackIndex
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isCurrent) Primary.copy(alpha = 0.1f) else Color.White)
                    .clickable(enabled = !t.locked) { onPlayTrack(index) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Numbers are 1-based for display, so index 0 shows 1.
                Text("${index + 1}", color = if (isCurrent) Primary else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(t.title, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(t.duration, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                when {
                    // Lock takes precedence over download state, so a locked track never shows the
                    // done mark or a download button. isTrackDownloaded is called only for
                    // unlocked tracks, and again on every recomposition of the row.
                    t.locked -> Icon(Icons.Default.Lock, "قفل", Modifier.padding(12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    isTrackDownloaded(t) -> Icon(Icons.Default.DownloadDone, "دانلود شده", Modifier.padding(12.dp), tint = Color(0xFF16A34A))
                    else -> IconButton(onClick = { onDownloadTrack(t) }, content = singletons.getDownloadIcon())
                }
            }
        }
    }
}

/** The seek bar with elapsed and total time; a drag seeks once, when it ends. */
@Composable
internal fun SeekBar(position: Long, duration: Long, onSeek: (Long) -> Unit) {
    // Holds the thumb position during a drag; null means the thumb follows playback.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // For example, 30000 of 120000 ms gives 0.25. A duration of zero or less gives 0 and disables
    // the slider, and coerceIn pins a position past the end at 1.
    val fraction = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Column {
        // The slider seeks once, when the drag ends, rather than on every move. For example,
        // releasing at 0.5 of 120000 ms seeks to 60000. dragged is then reset so the thumb follows
        // position again.
        Slider(
            value = dragged ?: fraction,
            onValueChange = { dragged = it },
            onValueChangeFinished = {
                dragged?.let { onSeek((it * duration).toLong()) }
                dragged = null
            },
            enabled = duration > 0,
            colors = SliderDefaults.colors(thumbColor = Primary, activeTrackColor = Primary)
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(formatPlaybackTime(position), style = MaterialTheme.typography.labelSmall)
            Text(formatPlaybackTime(duration), style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
internal fun PlayPauseButton(isPlaying: Boolean, onClick: () -> Unit) {
    // The 64 dp button with a 36 dp icon is the largest control in the transport row. The icon
    // shows what a tap will do: Pause while playing and PlayArrow otherwise.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(64.dp),
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Primary)
    ) {
        Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "توقف" else "پخش", Modifier.size(36.dp), tint = Color.White)
    }
}

/** Shows the minutes left once a sleep timer is set. */
@Composable
internal fun SleepTimerButton(minutes: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        // Any value of zero or less counts as no timer, so the icon is greyed and no count is
        // drawn.
        Icon(Icons.Default.Bedtime, "تایمر خواب", tint = if (minutes > 0) Primary else MaterialTheme.colorScheme.onSurfaceVariant)
        if (minutes > 0) Text(" $minutes", color = Primary)
    }
}

/**
 * A video in the in-app player, with the watermark over it; the fullscreen button moves it into a
 * full-window dialog.
 */
@Composable
internal fun InAppVideoSection(url: String, title: String, imageUrl: String, duration: String, html: String?, watermark: String?) {
    val context = LocalContext.current
    // Both the inline and fullscreen layouts draw this same inApp.player object.
    val inApp = rememberInAppPlayer(url)
    // Plain remember, so fullscreen resets to inline if the activity is recreated.
    var fullscreen by remember { mutableStateOf(false) }
    PlayerImmersiveEffect(fullscreen)
    // One lambda serves both layouts, so they get identical arguments and differ only in modifier.
    // The error overlay shows only in the ERROR playback state. The browser launch is wrapped in
    // runCatching so a device with no app for the URL does not crash. secondaryVideoUrl is the url
    // itself for HLS playlists and null otherwise.
    val box = @Composable { modifier: Modifier ->
        VideoPlayerBox(
            modifier = modifier,
            player = inApp.player,
            title = title,
            imageUrl = imageUrl,
            duration = duration,
            showOverlay = inApp.playbackState == CurrentPlaybackState.ERROR,
            showBrowserButton = true,
            isFullscreen = fullscreen,
            onToggleFullscreen = { fullscreen = !fullscreen },
            onOpenBrowser = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
            placeholderText = "ویدیو در دسترس نیست",
            watermark = watermark,
            directVideoUrl = url,
            htmlFallback = html,
            secondaryVideoUrl = url.takeIf { isHlsPlaylistUrl(it) }
        )
    }
    if (fullscreen) {
        // With usePlatformDefaultWidth false, the dialog fills the whole window instead of the
        // platform's default dialog width. A dismiss request, such as back, returns to the inline
        // layout.
        Dialog(onDismissRequest = { fullscreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            box(Modifier.fillMaxSize())
        }
    } else {
        box(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
    }
}

/** 65000 ms gives "1:05", 3725000 ms gives "1:02:05". */
internal fun formatPlaybackTime(ms: Long): String {
    // Negative input clamps to 0:00, and sub-second parts are dropped, so 59999 ms gives 0:59.
    // Tracing 3725000: total is 3725, h is 1, m is 125 / 60 = 2, s is 5. Minutes are unpadded
    // without hours. String.format uses the default locale, so digits follow the device's locale.
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** 1.0f gives "1x", 1.25f gives "1.25x". */
internal fun formatSpeed(speed: Float): String = speed.toString().removeSuffix(".0") + "x"
