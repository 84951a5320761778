/*
 * Draws a compact now-playing bar as a stateless composable. Everything it shows comes in as
 * parameters and every tap goes back out through a callback, so the caller owns all playback
 * state. A weighted, clickable row holding the cover, title and subtitle takes whatever width the
 * four trailing buttons leave, and tapping it fires onDetails. The buttons, from the start edge,
 * fire onBackward, onPlayPause, onForward and onDismiss. The play button's icon and label follow
 * isPlaying only, so they change when the caller recomposes with a new value.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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

/** The bar above the bottom navigation for what is playing; tapping its text opens the player. */
@Composable
fun MiniPlayer(
    title: String,
    subtitle: String,
    imageUrl: String,
    isPlaying: Boolean,
    onDetails: () -> Unit,
    onDismiss: () -> Unit,
    onPlayPause: () -> Unit,
    onForward: () -> Unit,
    onBackward: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 6.dp
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this row the width left after the four buttons are measured.
            // Because clickable sits on this inner row only, taps on the buttons never reach
            // onDetails.
            Row(Modifier.weight(1f).clickable(onClick = onDetails), verticalAlignment = Alignment.CenterVertically) {
                // The title doubles as the image's content description. ContentScale.Crop fills
                // the 44 dp square with no letterbox bands, whatever the cover's aspect ratio.
                AsyncImage(
                    model = imageUrl,
                    contentDescription = title,
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    // Title and subtitle are each capped at one ellipsized line, so a long title
                    // cannot make the bar taller than the buttons.
                    Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The four trailing buttons are plain icon buttons except play/pause. Their order in
            // this Row is their on-screen order, mirrored in right-to-left layouts.
            IconButton(onClick = onBackward) { Icon(Icons.Default.SkipPrevious, "قبلی") }
            // The filled container uses the same color value as the player screen's Primary, so
            // the main action stands out from the three plain icon buttons.
            FilledIconButton(
                onClick = onPlayPause,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFF0A6B8D))
            ) {
                // The icon shows the action a tap will take: Pause while playing and PlayArrow
                // otherwise, with the content description switching along with it.
                Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "توقف" else "پخش", tint = Color.White)
            }
            IconButton(onClick = onForward) { Icon(Icons.Default.SkipNext, "بعدی") }
            // Dismiss only calls onDismiss; stopping playback or hiding the bar is left to the
            // caller.
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "بستن") }
        }
    }
}
