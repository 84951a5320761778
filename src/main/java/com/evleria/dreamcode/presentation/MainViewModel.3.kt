package com.evleria.dreamcode.presentation

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.data.repository.Downloader
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Podcast
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts at -1, meaning no track is selected yet.
     */
    val currentTrackIndex: StateFlow<Int>

    private val repository: AudioShopRepository

    private var mediaController: MediaController? = null
    private var sleepTimerJob: Job? = null
    private val prefs: SharedPreferences

    private val _currentTrackIndex: MutableStateFlow<Int>
    val isPlaying: StateFlow<Boolean>
    private val _lastPlayedTitle: MutableStateFlow<String?>
    val lastPlayedTitle: StateFlow<String?>
    private val _lastPlayedSubtitle: MutableStateFlow<String?>
    val lastPlayedSubtitle: StateFlow<String?>
    private val _lastPlayedImage: MutableStateFlow<String?>
    val lastPlayedImage: StateFlow<String?>
    val lastPlayedProductId: StateFlow<Int?>
    val lastPlayedPodcastId: StateFlow<Int?>
    private val _textScale: MutableStateFlow<Float>
    val textScale: StateFlow<Float>
    private val _currentPosition: MutableStateFlow<Long>
    val currentPosition: StateFlow<Long>
    val duration: StateFlow<Long>
    private val _playbackSpeed: MutableStateFlow<Float>
    val playbackSpeed: StateFlow<Float>

    private val _sleepTimerMinutes: MutableStateFlow<Int>
    val sleepTimerMinutes: StateFlow<Int>
    val showMiniPlayer: StateFlow<Boolean>
    val downloadedTracks: StateFlow<List<AudioTrack>>
    private val _downloadedPodcasts: MutableStateFlow<Map<Int, String>>
    val downloadedPodcasts: StateFlow<Map<Int, String>>

    private val mediaUrlRegex: Regex
    private val iraniHlsEmbedRegex: Regex
    /**
     * Built on first use, so the client exists only once an embed request needs it. Requests give
     * up after 8 s to connect or 10 s without data.
     */
    private val iraniHlsClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build()
    }
    private val _currentTracks: MutableStateFlow<List<AudioTrack>>
    private val _activeDownloads: MutableStateFlow<Map<String, DownloadInfo>>
    
    fun setTextScale(scale: Float) {
        _textScale.value = scale
        // Stored under the same key that init reads back, so the scale survives restarts.
        prefs.edit().putFloat("textScale", scale).apply()
    }

    // Steps the sleep timer through off -> 15 -> 30 -> 45 -> 60 -> off minutes.
    fun cycleSleepTimer() {
        // Any value outside the cycle, including 60, wraps back to off.
        val next = when (_sleepTimerMinutes.value) {
            0 -> 15
            15 -> 30
            30 -> 45
            45 -> 60
            else -> 0
        }
        _sleepTimerMinutes.value = next
        // Cancelling first keeps only one countdown alive. Each step restarts the full delay from
        // the moment of the press.
        sleepTimerJob?.cancel()
        if (next > 0) {
            sleepTimerJob = viewModelScope.launch {
                // The Long literal makes the product Long. For example, 15 gives 900_000 ms.
                delay(next * 60_000L)
                mediaController?.pause()
                // Resetting to 0 after firing makes the next press start again at 15.
                _sleepTimerMinutes.value = 0
            }
        }
    }

    fun seekTo(position: Long) {
        mediaController?.seekTo(position)
        // The flow is updated even with no controller, so the UI shows the seek position
        // immediately.
        _currentPosition.value = position
    }

    fun setPlaybackSpeed(speed: Float) {
        mediaController?.setPlaybackSpeed(speed)
        _playbackSpeed.value = speed
    }

    init {
        // Must be set before the text-scale read and before loadDownloadedPodcasts(), which both
        // read prefs.
        prefs = application.getSharedPreferences("playback_prefs", Context.MODE_PRIVATE)
        repository = AudioShopRepository(application)
        _currentTrackIndex = MutableStateFlow(-1)
        currentTrackIndex = _currentTrackIndex.asStateFlow()
        isPlaying = MutableStateFlow(false)
        _lastPlayedTitle = MutableStateFlow(null)
        lastPlayedTitle = _lastPlayedTitle.asStateFlow()
        _lastPlayedSubtitle = MutableStateFlow(null)
        lastPlayedSubtitle = _lastPlayedSubtitle.asStateFlow()
        _lastPlayedImage = MutableStateFlow(null)
        lastPlayedImage = _lastPlayedImage.asStateFlow()
        lastPlayedProductId = MutableStateFlow<Int?>(null)
        lastPlayedPodcastId = MutableStateFlow<Int?>(null)
        _textScale = MutableStateFlow(prefs.getFloat("textScale", 1f))
        textScale = _textScale.asStateFlow()

        _currentPosition = MutableStateFlow(0L)
        currentPosition = _currentPosition.asStateFlow()
        duration = MutableStateFlow(0L)
        _playbackSpeed = MutableStateFlow(1.0f)
        playbackSpeed = _playbackSpeed.asStateFlow()
        _sleepTimerMinutes = MutableStateFlow(0)
        sleepTimerMinutes = _sleepTimerMinutes.asStateFlow()
        showMiniPlayer = MutableStateFlow(false)
        downloadedTracks = MutableStateFlow(emptyList())

        _downloadedPodcasts = MutableStateFlow(emptyMap())
        downloadedPodcasts = _downloadedPodcasts.asStateFlow()

        mediaUrlRegex = Regex("""(https?://[^\"']+\.(?:mp4|mp3|m4a|wav|ogg|webm))""")
        // Group 1 holds the id segment that follows hls/embed/.
        iraniHlsEmbedRegex = Regex("""hls/embed/([A-Za-z0-9_-]+)""")
        _currentTracks = MutableStateFlow(emptyList())
        _activeDownloads = MutableStateFlow(emptyMap())
        loadDownloadedPodcasts()
    }

    private fun savePlaybackState() {
        // Nothing is saved while no controller is attached.
        mediaController?.let {
            prefs.edit()
                .putInt("lastIndex", it.currentMediaItemIndex)
                .putLong("lastPosition", it.currentPosition)
                .putString("lastTitle", _lastPlayedTitle.value)
                .putString("lastSubtitle", _lastPlayedSubtitle.value)
                .putString("lastImage", _lastPlayedImage.value)
                .apply()
        }
    }

    fun playProduct(productId: Int, title: String, imageUrl: String) {
        viewModelScope.launch {
            repository.fetchAudioTracks(productId)
            // first() takes one snapshot of the offline list, not a live subscription.
            val tracks = repository.getOfflineTracks(productId).first()
            _currentTracks.value = tracks
            // An empty list still replaces _currentTracks but leaves the index and playback
            // untouched.
            if (tracks.isNotEmpty()) {
                val lastIndex = repository.getLastPlayedTrackIndex(productId)
                val startIndex = firstPlayableIndex(tracks, lastIndex)
                playTrack(startIndex, title, imageUrl)
            }
        }
    }

    fun prepareCourse(productId: Int, title: String, imageUrl: String) {
        viewModelScope.launch {
            repository.fetchAudioTracks(productId)
            val tracks = repository.getOfflineTracks(productId).first()
            _currentTracks.value = tracks
            if (tracks.isNotEmpty()) {
                val lastIndex = repository.getLastPlayedTrackIndex(productId)
                val startIndex = firstPlayableIndex(tracks, lastIndex)
                // Index and position are set even when no audio starts, so the selection is still
                // visible.
                _currentTrackIndex.value = startIndex
                _currentPosition.value = 0L

                // If every track is video, don't auto-start audio playback.
                if (tracks.all { isTrackVideo(it) }) return@launch

                // The track we'll open is audio (not video): start it in the audio controller.
                if (!isTrackVideo(tracks[startIndex])) {
                    playTrack(startIndex, title, imageUrl)
                }
            }
        }
    }

    // Pick the last-played track only if it's still playable (not locked);
    // otherwise fall back to the first unlocked track, or 0 if none.
    private fun firstPlayableIndex(tracks: List<AudioTrack>, preferred: Int): Int {
        // The bounds check rejects -1 and indexes left over from a longer list.
        if (preferred >= 0 && preferred < tracks.size && !tracks[preferred].locked) {
            return preferred
        }
        // With locked = [true, false, true] this returns 1. If every track is locked, it returns 0
        // even though that track is locked.
        return tracks.indexOfFirst { !it.locked }.takeIf { it >= 0 } ?: 0
    }

    private fun loadDownloadedPodcasts() {
        // A missing key decodes to an empty map. Corrupt JSON keeps the current value.
        val json = prefs.getString("downloaded_podcasts", "{}") ?: "{}"
        try {
            val map: Map<Int, String> = Json.decodeFromString(json)
            _downloadedPodcasts.value = map
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveDownloadedPodcasts(map: Map<Int, String>) {
        // The in-memory state changes first, so it stays updated even if encoding fails.
        _downloadedPodcasts.value = map
        try {
            val json = Json.encodeToString(map)
            prefs.edit().putString("downloaded_podcasts", json).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun downloadPodcast(podcast: Podcast) {
        viewModelScope.launch {
            // Set active download
            _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                // Active downloads are keyed by URL, not podcast id.
                put(podcast.url, DownloadInfo(podcast.title, 0f))
            }

            val downloadedPath = Downloader.downloadFile(
                getApplication(),
                podcast.url,
                "podcast_${podcast.id}"
            ) { progress ->
                // Create a new map to trigger State update
                _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                    put(podcast.url, DownloadInfo(podcast.title, progress))
                }
            }

            // A null path means the download failed, and nothing is recorded.
            if (downloadedPath != null) {
                val current = _downloadedPodcasts.value.toMutableMap()
                current[podcast.id] = downloadedPath
                saveDownloadedPodcasts(current)
            }
            
            // Clear active download
            _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                remove(podcast.url)
            }
        }
    }

    fun deleteDownloadedPodcast(podcastId: Int) {
        val path = _downloadedPodcasts.value[podcastId]
        if (path != null) {
            try {
                val uri = Uri.parse(path)
                val file = File(uri.path ?: path)
                if (file.exists()) file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The entry is dropped even if the file could not be deleted.
            val updated = _downloadedPodcasts.value.toMutableMap()
            updated.remove(podcastId)
            saveDownloadedPodcasts(updated)
        }
    }

    private fun extractMediaUrlFromHtml(html: String?): String? {
        if (html.isNullOrBlank()) return null
        val match = mediaUrlRegex.find(html)
        // The whole match equals the single capture group.
        return match?.value
    }

    fun hasIraniHlsEmbed(content: String?): Boolean {
        return !content.isNullOrBlank() && iraniHlsEmbedRegex.containsMatchIn(content)
    }

    private fun iraniHlsIdFrom(content: String): String? {
        return iraniHlsEmbedRegex.find(content)?.groupValues?.get(1)
    }
}

data class DownloadInfo(
    val title: String,
    val progress: Float
)
