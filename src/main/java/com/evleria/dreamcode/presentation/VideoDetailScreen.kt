/*
 * Shows one video. The local copy or a direct media URL feeds an in-app player, and a listener
 * tracks whether that player is playing for as long as the player exists. One player lambda is
 * shared by two layouts. Full screen is a black box with browser and exit buttons. Otherwise a
 * scaffold holds the player, title, duration, cleaned description, browser button and buy button.
 * The local fullscreen flag picks the layout and drives immersive mode and Back. Favourite, back
 * and pay actions are handed to the caller.
 */
package com.evleria.dreamcode.presentation

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evleria.dreamcode.domain.model.Video
import com.evleria.dreamcode.util.HtmlUtils

/**
 * One video in the in-app player, with its description, "open in browser", the favourite star and,
 * when the video belongs to a course, the button that buys it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoDetailScreen(
    video: Video,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onBack: () -> Unit,
    onPay: (Int) -> Unit
) {
    // Read during composition because openBrowser runs later in a click handler, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // A downloaded copy plays first; a page or embed link gets no player and goes to the web view.
    val inAppPlayer = rememberInAppPlayer(video.localUri ?: video.url.takeIf { isVideoMediaUrl(it) })
    // The state object itself, not its value, goes to PlayerListener; showOverlay reads `.value`,
    // so a change to it recomposes the player box.
    val isPlaying = remember { mutableStateOf(false) }
    // Keyed on the player holder: a new holder removes the listener from the old one and attaches
    // it to the new one, and leaving the screen removes it too; with no player nothing is attached
    // and isPlaying stays false.
    DisposableEffect(inAppPlayer) {
        val listener = PlayerListener(isPlaying)
        inAppPlayer.player?.addListener(listener)
        onDispose { inAppPlayer.player?.removeListener(listener) }
    }
    // Plain remember, not rememberSaveable, so the flag starts false again whenever the screen
    // re-enters composition.
    var isFullscreen by remember { mutableStateOf(false) }
    PlayerImmersiveEffect(isFullscreen)
    // Enabled only in full screen, so the first system Back leaves full screen and later ones
    // reach the outer handlers; onBack itself is wired only to the app-bar arrow.
    BackHandler(enabled = isFullscreen) { isFullscreen = false }
    // runCatching swallows the exception startActivity throws when no app can open the URL; the
    // buttons calling this are shown only for a non-blank URL.
    val openBrowser: () -> Unit = {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(video.url))) }
    }
    // Both layouts call this lambda and differ only in the modifier; the player comes from
    // inAppPlayer, remembered above the branch, so toggling full screen keeps the same player.
    val playerBox: @Composable (Modifier) -> Unit = { modifier ->
        VideoPlayerBox(
            modifier = modifier,
            player = inAppPlayer.player,
            title = video.title,
            imageUrl = video.imageUrl,
            duration = video.duration,
            // A failed player that is not playing shows the error and falls back to the web view.
            showOverlay = inAppPlayer.playbackState == CurrentPlaybackState.ERROR && !isPlaying.value,
            showBrowserButton = video.url.isNotBlank(),
            isFullscreen = isFullscreen,
            onToggleFullscreen = { isFullscreen = !isFullscreen },
            onOpenBrowser = openBrowser,
            placeholderText = "پخش این ویدیو در برنامه ممکن نیست؛ آن را در مرورگر باز کنید.",
            directVideoUrl = video.url,
            htmlFallback = video.description
        )
    }

    // Full screen drops the scaffold, app bar and favourite button; only the player and two
    // overlay buttons remain.
    if (isFullscreen) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            playerBox(Modifier.fillMaxSize())
            Row(Modifier.align(Alignment.TopEnd)) {
                // Only the browser button gets the white colours; the exit button keeps the
                // default content colour.
                val white = IconButtonDefaults.iconButtonColors(contentColor = Color.White)
                if (video.url.isNotBlank()) {
                    IconButton(onClick = openBrowser, colors = white, content = ComposableSingletonsInAppVideoPlayer.openInBrowserIcon)
                }
                IconButton(onClick = { isFullscreen = false }, content = ComposableSingletonsInAppVideoPlayer.exitFullscreenIcon)
            }
        }
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = titleText,
                    navigationIcon = { IconButton(onClick = onBack, content = backIconContent) },
                    actions = { FavoriteIconButton(isFavorite, onToggleFavorite) }
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A verticalScroll column gives children unbounded height, so the player takes its
                // height from the width: 16:9 on a 360dp-wide box gives about 202dp.
                playerBox(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = RoundedCornerShape(8.dp),
                    content = videoLabel
                )
                Text(video.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(video.duration, style = MaterialTheme.typography.labelMedium, color = Color(0xFF0A6B8D))
                // cleanHtml runs again only when the description changes, not on every
                // recomposition; a blank result hides the text.
                val description = remember(video.description) { HtmlUtils.cleanHtml(video.description) }
                if (description.isNotBlank()) Text(description, style = MaterialTheme.typography.bodyLarge)
                if (video.url.isNotBlank()) {
                    OutlinedButton(
                        onClick = openBrowser,
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsInAppVideoPlayer.openInBrowserButtonContent
                    )
                }
                // A missing product maps to 0 and any id of 0 or below hides the buy button;
                // product id 12 makes the button call onPay(12).
                val productId = video.associatedProduct?.id ?: 0
                if (productId > 0) {
                    Button(
                        onClick = { onPay(productId) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        content = buttonLabel
                    )
                }
            }
        }
    }
}

/**
 * Icon and tint switch with isFavorite, but the content description stays the same, so tests find
 * this button by that one text in either state.
 */
@Composable
internal fun FavoriteIconButton(isFavorite: Boolean, onToggleFavorite: () -> Unit) {
    IconButton(onClick = onToggleFavorite) {
        Icon(
            if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = "علاقه\u200cمندی",
            tint = if (isFavorite) Color(0xFFEF4444) else MaterialTheme.colorScheme.onSurface
        )
    }
}
