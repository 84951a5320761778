/*
 * Registers the podcast detail navigation destination and adds helpers for a date string and
 * storage permission requests. The destination reads the id from its route and collects the view
 * model's flows as Compose state. It then finds the podcast with that id and derives flags for
 * this podcast from playback and download state that the whole app shares. It passes those flags
 * and callbacks into PodcastDetailScreen. The permission helper checks existing grants first and
 * opens the system request only when a permission is missing.
 */
package com.evleria.dreamcode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.PodcastDetailScreen
import kotlinx.serialization.Serializable

@Serializable data object DownloadsRoute

// Podcast detail destination: finds the podcast for the route id and wires the detail screen actions.
internal fun NavGraphBuilder.podcastDetailDestination(
    model: MainViewModel,
    nav: NavHostController
) {
    // A new screen slides in from its full width on the right while the screen beneath moves left
    // by only a quarter of its width, for example 270 px when the width is 1080 px. Popping plays
    // the reverse.
    composable<PodcastDetailRoute>(
        enterTransition = { slideInHorizontally { it } },
        exitTransition = { slideOutHorizontally { -it / 4 } },
        popEnterTransition = { slideInHorizontally { -it / 4 } },
        popExitTransition = { slideOutHorizontally { it } }
    ) {
        val route = it.toRoute<PodcastDetailRoute>()

        // Each collected flow recomposes this destination when it emits, so every flag derived
        // below follows the latest value.
        val podcasts by model.podcasts.collectAsState()
        val favorites by model.favorites.collectAsState()
        val downloaded by model.downloadedPodcasts.collectAsState()
        val activeDownloads by model.activeDownloads.collectAsState()
        val isPlaying by model.isPlaying.collectAsState()
        val lastPlayedSubtitle by model.lastPlayedSubtitle.collectAsState()
        val pos by model.currentPosition.collectAsState()
        val dur by model.duration.collectAsState()
        val speed by model.playbackSpeed.collectAsState()
        val sleepMin by model.sleepTimerMinutes.collectAsState()

        // If no loaded podcast has the route id, pod is null and nothing is drawn. The screen
        // appears when the list later emits a matching entry.
        val pod = podcasts.firstOrNull { p ->
            p.id == route.id
        }

        if (pod != null) {
            // Favorites use prefixed ids, so podcast 42 matches the favorite id "podcast_42".
            val favId = "podcast_${route.id}"
            val isFav = favorites.any { f -> f.id == favId }
            // Playback state belongs to the whole app, so this podcast counts as playing only when
            // the last played subtitle equals its title and the player is running.
            val isPodcastPlaying = lastPlayedSubtitle == pod.title && isPlaying
            // Active downloads are keyed by URL, while finished downloads are keyed by podcast id.
            val isDownloading = activeDownloads.containsKey(pod.url)
            val progress = activeDownloads[pod.url]?.progress ?: 0f
            val isDownloaded = downloaded.containsKey(pod.id)

            val rawUrl = model.resolvePodcastMediaUrl(pod)

            // Keying remember on pod.id resets the value to null when the id changes, so an
            // address found for another podcast is not carried over.
            val resolved = remember(pod.id) { mutableStateOf<String?>(null) }

            // Runs once per podcast id, so rawUrl and isDownloaded are read as they were on first
            // composition, not as they change later.
            LaunchedEffect(pod.id) {
                podcastDetailEffect(
                    rawUrl = rawUrl,
                    isDownloaded = isDownloaded,
                    model = model,
                    pod = pod,
                    resolved = resolved
                )
            }

            // A non-blank rawUrl always wins. Otherwise the address stored by the effect is used,
            // or an empty string until one arrives.
            val displayUrl =
                rawUrl.ifBlank {
                (resolved.value ?: "")
            }

            PodcastDetailScreen(
                podcast = pod,
                isPlaying = isPodcastPlaying,
                position = if (lastPlayedSubtitle == pod.title) pos else 0L,
                duration = if (lastPlayedSubtitle == pod.title) dur else 0L,
                speed = speed,
                sleepMin = sleepMin,
                isDownloading = isDownloading,
                isDownloaded = isDownloaded,
                downloadProgress = progress,
                isFavorite = isFav,
                isVideo = model.isVideoPodcast(pod) || model.hasIraniHlsEmbed(pod.description),
                videoUrl = displayUrl,
                onPlayPause = {
                    if (lastPlayedSubtitle == pod.title) {
                        model.togglePlay()
                    } else {
                        model.playPodcast(pod)
                    }
                },
                onSeek = { p -> model.seekTo(p) },
                onCycleSpeed = {
                    val speeds = listOf(1.0f, 1.25f, 1.5f, 2.0f)
                    val i = (speeds.indexOf(speed) + 1) % speeds.size
                    model.setPlaybackSpeed(speeds[i])
                },
                onSleep = { model.cycleSleepTimer() },
                onDownload = { model.downloadPodcast(pod) },
                onDelete = { model.deleteDownloadedPodcast(pod.id) },
                onToggleFav = { model.toggleFavoritePodcast(pod) },
                onBack = { nav.popBackStack() }
            )
        }
    }
}

/** The podcast's media address, resolved from its page's embedded stream when it has none. */
private suspend fun podcastDetailEffect(rawUrl: String, isDownloaded: Boolean, model: MainViewModel, pod: Podcast, resolved: MutableState<String?>) =
    HydrateMediaUrlAction(rawUrl, isDownloaded, model, pod, resolved)()

fun todayDateString(): String {
    val c = java.util.Calendar.getInstance()
    val y = c.get(java.util.Calendar.YEAR)
    // Calendar months start at zero, so one is added to get months 1 to 12.
    val m = c.get(java.util.Calendar.MONTH) + 1
    val d = c.get(java.util.Calendar.DAY_OF_MONTH)
    // The year is padded to four digits and the month and day to two, separated by slashes.
    return String.format("%04d/%02d/%02d", y, m, d)
}

fun storagePermissions(): Array<String> {
    // From API 33 (TIRAMISU) the media read permissions apply. Older versions ask for external
    // storage read and write.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
        )
    } else {
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}

/**
 * Must be called during composition because the launcher is registered there. It returns a lambda
 * that callers invoke later to request permissions.
 */
@Composable
fun rememberStoragePermissionLauncher(
    context: Context,
    onSuccess: () -> Unit,
    onDenied: (() -> Unit)? = null
): () -> Unit {

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val allGranted = grants.values.all { it }
        if (allGranted) {
            onSuccess()
        } else {
            Toast.makeText(
                context,
                "Storage permission denied",
                Toast.LENGTH_SHORT
            ).show()
            onDenied?.invoke()
        }
    }

    return {
        val requiredPerms = storagePermissions()
        // Checking current grants first skips the system dialog when every permission is already
        // held.
        val alreadyGranted = requiredPerms.all { perm ->
            ContextCompat.checkSelfPermission(
                context,
                perm
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (alreadyGranted) {
            onSuccess()
        } else {
            launcher.launch(requiredPerms)
        }
    }
}
