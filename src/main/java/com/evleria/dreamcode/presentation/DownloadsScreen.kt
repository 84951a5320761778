/*
 * Builds the downloads tab: a fixed title row above one LazyColumn whose sections appear only when
 * they have data. These sections are downloads in progress, then downloaded podcasts, then
 * downloaded lessons, plus an offline notice or an empty message. Each section's key and
 * content-type objects index the same list that its row renderer receives, so the index Compose
 * passes to one points at the same element in the other. Podcast and lesson rows each keep their
 * own remembered open flag for a dropdown menu. The button, the menu's dismiss action and the
 * delete entry all get that one flag.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Podcast
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Header row for the tab; it is composed before the LazyColumn in the outer Column, so it stays in
 * place while the list scrolls.
 */
@Composable
private fun DownloadsTitle() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With SpaceBetween and only two children, this fixed 48dp spacer holds the start slot, so
        // the title always sits against the end edge instead of the centre.
        Spacer(modifier = Modifier.size(48.dp))
        Text(
            text = "دانلودها",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF1E293B)
        )
    }
}

/**
 * First list item whenever at least one podcast or lesson has finished downloading, even while
 * other downloads are still running.
 */
@Composable
private fun LazyItemScope.OfflineNotice() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Arrangement.End packs text and icon at the end edge, with the text before the icon in
        // layout order and the 8dp spacer between them.
        Text(
            text = "همه فایل‌ها برای گوش دادن آفلاین در دسترس هستند.",
            style = MaterialTheme.typography.labelMedium,
            color = Color(0xFF64748B)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = "Success",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF2E7D32)
        )
    }
    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * Heads the in-progress section; it is added only when the download map has entries.
 */
@Composable
private fun LazyItemScope.DownloadingTitle() {
    Text(
        text = "در حال دانلود",
        style = MaterialTheme.typography.titleMedium,
        color = Color(0xFF1E293B),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Shown only when there is neither a finished file nor an active download; the 48dp vertical
 * padding gives the centred text room in an otherwise empty list.
 */
@Composable
private fun LazyItemScope.EmptyDownloadsMessage() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "هنوز فایلی دانلود نشده است",
            style = MaterialTheme.typography.bodyLarge,
            color = Color(0xFF94A3B8)
        )
    }
}

@Composable
private fun LazyItemScope.DownloadedPodcastsTitle() {
    Text(
        text = "پادکست‌های دانلود شده",
        style = MaterialTheme.typography.titleMedium,
        color = Color(0xFF1E293B),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Content of the icon button that opens a downloaded podcast's menu in downloadedPodcastContent.
 */
@Composable
private fun PodcastMoreIcon() {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
        tint = Color(0xFF64748B)
    )
}

/**
 * Reached through ComposableSingletonsDownloadsScreen.deletePodcastMenuText.
 */
@Composable
private fun DeletePodcastText() {
    Text("حذف از دانلودها", color = Color.Red)
}

/**
 * Reached through ComposableSingletonsDownloadsScreen.deletePodcastMenuIcon.
 */
@Composable
private fun DeletePodcastIcon() {
    // A null contentDescription leaves this icon unannounced by accessibility services, so the
    // adjacent delete text is what gets read.
    Icon(Icons.Default.Delete, null, tint = Color.Red)
}

/**
 * Heads the section for downloaded tracks, which this screen labels as lessons.
 */
@Composable
private fun LazyItemScope.DownloadedLessonsTitle() {
    Text(
        text = "دروس دانلود شده",
        style = MaterialTheme.typography.titleMedium,
        color = Color(0xFF1E293B),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Content of the icon button that opens a downloaded lesson's menu in downloadedTrackContent.
 */
@Composable
private fun TrackMoreIcon() {
    // Draws the same icon as PodcastMoreIcon; a change to one is not applied to the other.
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
        tint = Color(0xFF64748B)
    )
}

@Composable
private fun DeleteTrackText() {
    // Same text and colour as DeletePodcastText, kept as a separate function.
    Text("حذف از دانلودها", color = Color.Red)
}

@Composable
private fun DeleteTrackIcon() {
    // Same as DeletePodcastIcon, with no contentDescription.
    Icon(Icons.Default.Delete, null, tint = Color.Red)
}

/**
 * Downloads in progress, then the downloaded podcasts and lessons; tapping a podcast opens it and
 * tapping a lesson opens the player, and each one's menu removes it from the downloads.
 */
@Composable
fun DownloadsScreen(
    downloadedTracks: List<AudioTrack>,
    downloadedPodcasts: List<Podcast>,
    activeDownloads: Map<String, DownloadInfo>,
    onOpenPlayerForTrack: (AudioTrack) -> Unit,
    onDeleteTrack: (AudioTrack) -> Unit,
    onOpenPodcast: (Podcast) -> Unit,
    onDeletePodcast: (Podcast) -> Unit
) {
    // Copies the map's entries into a list so the lazy list can address them by index; rows follow
    // the map's own iteration order.
    val entries = activeDownloads.entries.toList()
    // Only finished podcasts or lessons count here; active downloads never make this true, so the
    // offline notice waits for a first finished file.
    val hasFiles = downloadedTracks.isNotEmpty() || downloadedPodcasts.isNotEmpty()
    Column(Modifier.fillMaxSize().background(Color(0xFFF8FAFC))) {
        DownloadsTitle()
        // Items within each section are 12dp apart, and the list has 16dp side padding and 8dp top
        // and bottom padding.
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (hasFiles) item { OfflineNotice() }
            if (entries.isNotEmpty()) {
                item { DownloadingTitle() }
                // Each download row is keyed by its map key, a non-null String, so the !! holds;
                // content type is null for every row. Lazy keys must be distinct across all
                // sections of this one LazyColumn, because Compose rejects duplicate keys.
                items(entries.size, DownloadsItemKey({ (it as Map.Entry<*, *>).key!! }, entries), DownloadsContentType(DownloadsDefaultContentType, entries)) {
                    // A new ActiveDownloadItem is built for every row; it gets the same entries
                    // list that the key lambda indexes.
                    ActiveDownloadItem(entries)(this, it)
                }
            }
            // The in-progress section comes before this check, so the empty message can only
            // appear when that section was skipped too.
            if (!hasFiles && entries.isEmpty()) item { EmptyDownloadsMessage() }
            if (downloadedPodcasts.isNotEmpty()) {
                item { DownloadedPodcastsTitle() }
                // Podcasts are keyed by id, which keeps each row's remembered menu state with its
                // podcast when the list changes order.
                items(downloadedPodcasts.size, DownloadsItemKey({ (it as Podcast).id }, downloadedPodcasts), DownloadsContentType(DownloadsDefaultContentType, downloadedPodcasts)) {
                    // The row opens the podcast through onOpenPodcast and removes it through
                    // onDeletePodcast, which its menu receives.
                    DownloadedPodcastItem(downloadedPodcasts, onOpenPodcast, onDeletePodcast)(this, it)
                }
            }
            if (downloadedTracks.isNotEmpty()) {
                item { DownloadedLessonsTitle() }
                // A lesson is known by its product and title, as the repository stores it.
                items(downloadedTracks.size, DownloadsItemKey({ (it as AudioTrack).let { t -> "${t.productId}:${t.title}" } }, downloadedTracks), DownloadsContentType(DownloadsDefaultContentType, downloadedTracks)) {
                    // The card tap plays the lesson through onOpenPlayerForTrack; the delete menu
                    // inside calls onDeleteTrack. Two lessons with the same product and title
                    // would produce equal keys.
                    DownloadedTrackItem(downloadedTracks, onOpenPlayerForTrack, onDeleteTrack)(this, it)
                }
            }
        }
    }
}

/** The title of a download in progress over its progress bar and percentage. */
@Composable
internal fun downloadEntryContent(info: DownloadInfo) {
    // Column with 16dp padding: the title, then a 10dp gap, the bar, a 6dp gap and the percentage.
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // Long titles stay on one line and are cut with an ellipsis, so every progress card keeps
        // the same height.
        Text(info.title, fontWeight = FontWeight.Bold, color = Color(0xFF1E293B), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        // The progress lambda lets the indicator read info.progress when it draws rather than when
        // this function composes.
        LinearProgressIndicator(
            progress = { info.progress },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF0A6B8D),
            trackColor = Color(0xFFE2E8F0)
        )
        Spacer(Modifier.height(6.dp))
        // progress is a 0 to 1 fraction: for example 0.456 becomes 45.6, rounds to 46 and shows as
        // 46 followed by the Persian percent sign.
        Text("${(info.progress * 100).roundToInt()}٪", style = MaterialTheme.typography.labelMedium, color = Color(0xFF64748B))
    }
}

@Composable
internal fun downloadedPodcastContent(onDelete: (Podcast) -> Unit, podcast: Podcast) {
    // This remember has no key, so the open flag belongs to this row's composition slot; the
    // podcast id key makes it follow its podcast.
    val expanded = remember { mutableStateOf(false) }
    DownloadedRow(podcast.imageUrl, podcast.title, podcast.duration) {
        // The button's action and the menu's dismiss action share this expanded state, so tapping
        // opens the menu and dismissing closes it.
        IconButton(onClick = PodcastMenuExpandedTrueAction(expanded)) { PodcastMoreIcon() }
        // DropdownMenu is visible only while expanded.value is true; the delete content also gets
        // the flag and the podcast it acts on.
        DropdownMenu(expanded.value, PodcastMenuExpandedFalseAction(expanded)) { DeletePodcastMenuContent(onDelete, podcast, expanded)(this) }
    }
}

@Composable
internal fun downloadedTrackContent(onDelete: (AudioTrack) -> Unit, track: AudioTrack) {
    // A separate flag per lesson row, so opening one lesson's menu leaves the others closed.
    val expanded = remember { mutableStateOf(false) }
    DownloadedRow(track.imageUrl, track.title, track.duration) {
        IconButton(onClick = TrackMenuExpandedTrueAction(expanded)) { TrackMoreIcon() }
        // Lessons use the same menu pattern as podcasts, with their own action classes and delete
        // content.
        DropdownMenu(expanded.value, TrackMenuExpandedFalseAction(expanded)) { DeleteTrackMenuContent(onDelete, track, expanded)(this) }
    }
}

/** Cover, title and duration of a downloaded file, with its menu at the end. */
@Composable
private fun DownloadedRow(imageUrl: String, title: String, duration: String, menu: @Composable () -> Unit) {
    // Row with 12dp padding; cover, texts and menu are centred on the vertical axis.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 56dp square cover, cropped to fill and clipped to 16dp rounded corners; the title
        // doubles as its accessibility description.
        AsyncImage(
            model = imageUrl,
            contentDescription = title,
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the image, the spacer and the
        // menu, so a long title wraps and ellipsizes at two lines instead of pushing the menu out.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, color = Color(0xFF1E293B), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank duration string removes the second line instead of showing an empty one.
            if (duration.isNotBlank()) Text(duration, style = MaterialTheme.typography.labelSmall, color = Color(0xFF64748B))
        }
        // The Box wraps the button and its DropdownMenu together, so the menu opens anchored to
        // the button.
        Box { menu() }
    }
}

/**
 * Composable lambdas stored as properties of an object are created once and reused, so the delete
 * menu entries get the same lambda instances on every recomposition.
 */
internal object ComposableSingletonsDownloadsScreen {
    val deletePodcastMenuText: @Composable () -> Unit = { DeletePodcastText() }
    val deletePodcastMenuIcon: @Composable () -> Unit = { DeletePodcastIcon() }
    val deleteTrackMenuText: @Composable () -> Unit = { DeleteTrackText() }
    val deleteTrackMenuIcon: @Composable () -> Unit = { DeleteTrackIcon() }
}
