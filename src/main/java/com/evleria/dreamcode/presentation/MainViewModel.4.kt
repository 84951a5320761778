package com.evleria.dreamcode.presentation

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.AudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var mediaController: MediaController? = null

    private val prefs: SharedPreferences = application.getSharedPreferences("dreamcode_prefs", Context.MODE_PRIVATE)
    private val repository = AudioShopRepository(
        application,
        RetrofitClient.apiService,
        dao,
        RetrofitClient.courseApiService,
        RetrofitClient.podcastApiService,
    )

    private val _currentTrackIndex = MutableStateFlow(0)
    val currentTrackIndex: StateFlow<Int> = _currentTrackIndex

    private val _lastPlayedTitle = MutableStateFlow(prefs.getString("lastTitle", "دوره ها") ?: "دوره ها")
    val lastPlayedTitle: StateFlow<String> = _lastPlayedTitle

    private val _lastPlayedSubtitle = MutableStateFlow(prefs.getString("lastSubtitle", "آخرین پخش") ?: "آخرین پخش")
    val lastPlayedSubtitle: StateFlow<String> = _lastPlayedSubtitle

    private val _lastPlayedImage = MutableStateFlow(prefs.getString("lastImage", "") ?: "")
    val lastPlayedImage: StateFlow<String> = _lastPlayedImage

    /**
     * Not restored from prefs, so it is -1 after every launch until something plays.
     */
    private val _lastPlayedProductId = MutableStateFlow(-1)
    val lastPlayedProductId: StateFlow<Int> = _lastPlayedProductId

    private val _lastPlayedPodcastId = MutableStateFlow(-1)
    val lastPlayedPodcastId: StateFlow<Int> = _lastPlayedPodcastId

    private val _showMiniPlayer = MutableStateFlow(false)
    val showMiniPlayer: StateFlow<Boolean> = _showMiniPlayer

    private val _downloadedPodcasts = MutableStateFlow<Map<Int, String>>(emptyMap())
    fun getPodcastDownloadPath(podcastId: Int): String? = _downloadedPodcasts.value[podcastId]

    private val _currentTracks = repository.currentTracks
    private val _activeDownloads = repository.activeDownloads

    // Runs the HLS lookup for the given content off the main thread.
    suspend fun resolveIraniHlsVideoUrl(content: String): String? = withContext(Dispatchers.IO) {
        extractMediaUrlFromHtml(content)
    }

    /**
     * Precedence is downloaded path, then the podcast URL, then a URL extracted from the
     * description; the result is empty when none is found.
     */
    fun resolvePodcastMediaUrl(podcast: com.evleria.dreamcode.domain.model.Podcast): String {
        val localPath = _downloadedPodcasts.value[podcast.id]
        if (!localPath.isNullOrBlank()) return localPath
        if (podcast.url.isNotBlank()) return podcast.url
        return extractMediaUrlFromHtml(podcast.description).orEmpty()
    }

    fun isVideoPodcast(podcast: com.evleria.dreamcode.domain.model.Podcast): Boolean {
        val url = resolvePodcastMediaUrl(podcast)
        return podcast.mediaType.equals("video", ignoreCase = true) || isVideoMediaUrl(url)
    }

    fun playPodcast(podcast: com.evleria.dreamcode.domain.model.Podcast) {
        val localPath = _downloadedPodcasts.value[podcast.id]
        // Same precedence as resolvePodcastMediaUrl, with null standing for nothing playable.
        val webUrl = podcast.url.ifBlank { extractMediaUrlFromHtml(podcast.description).orEmpty() }
        val mediaUrl = when {
            !localPath.isNullOrBlank() -> localPath
            webUrl.isNotBlank() -> webUrl
            else -> null
        }

        fun sayToast(msg: String) {
            android.widget.Toast.makeText(getApplication(), msg, android.widget.Toast.LENGTH_LONG).show()
        }

        if (mediaUrl.isNullOrBlank()) {
            sayToast(
                "لینک فایل این پادکست در سایت ثبت نشده است. پست را در وردپرس باز کنید و در پنل «اطلاعات فایل صوتی/ویدیویی» لینک مستقیم MP3 را وارد و ذخیره کنید، سپس صفحه را رفرش کنید."
            )
            return
        }

        // Title, subtitle and image are persisted, but the podcast and product IDs live only in
        // memory.
        _lastPlayedTitle.value = "پادکست"
        _lastPlayedSubtitle.value = podcast.title
        _lastPlayedImage.value = podcast.imageUrl
        // Only one of product ID and podcast ID is set at a time; -1 marks the other as absent.
        _lastPlayedProductId.value = -1
        _lastPlayedPodcastId.value = podcast.id
        prefs.edit()
            .putString("lastTitle", "پادکست")
            .putString("lastSubtitle", podcast.title)
            .putString("lastImage", podcast.imageUrl)
            .apply()

        val item = MediaItem.Builder()
            .setUri(mediaUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(podcast.title)
                    .setArtist("پادکست")
                    .setArtworkUri(Uri.parse(podcast.imageUrl))
                    .build(),
            )
            .build()
        // Without a controller nothing plays and the mini player stays hidden, although the
        // last-played state above is already updated.
        mediaController?.let {
            it.setMediaItem(item)
            it.prepare()
            it.play()
            _showMiniPlayer.value = true
        }
    }


    fun playTrackDirectly(track: AudioTrack) {
        viewModelScope.launch {
            // The current list is replaced before matching, so a title with no match still leaves
            // the new list in place.
            val allTracks = repository.getOfflineTracks(track.productId).first()
            _currentTracks.value = allTracks
            // Tracks are matched by title; the first track with that title wins.
            val index = allTracks.indexOfFirst { it.title == track.title }
            if (index != -1) {
                val cachedUser = repository.getSavedUser()
                // -1 is passed when no user is cached.
                val uid = cachedUser?.id ?: -1
                val products = repository.getOfflineProducts(uid).first()
                val product = products.find { it.id == track.productId }
                playTrack(index, product?.title ?: "دانلودها", product?.featuredImage ?: track.imageUrl)
            }
        }
    }

    // Playback control
    fun playTrack(index: Int, productTitle: String = "", productImage: String = "") {
        val tracks = _currentTracks.value
        // An empty list or out-of-range index returns silently with no state change.
        if (tracks.isEmpty() || index < 0 || index >= tracks.size) return
        // Locked tracks only show a message; the last-played state and the queue stay untouched.
        if (tracks[index].locked) {
            android.widget.Toast.makeText(
                getApplication(),
                "برای بازشدن ادامه محتوا، لطفاً دوره را خریداری کنید.",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
            return
        }
        _lastPlayedProductId.value = tracks[index].productId
        _lastPlayedPodcastId.value = -1
        // A blank title or image keeps the previous value instead of overwriting it.
        if (productTitle.isNotBlank()) {
            _lastPlayedTitle.value = productTitle
            prefs.edit().putString("lastTitle", productTitle).apply()
        }
        if (productImage.isNotBlank()) {
            _lastPlayedImage.value = productImage
            prefs.edit().putString("lastImage", productImage).apply()
        }
        
        mediaController?.let { controller ->
            val currentItem = controller.currentMediaItem
            // A downloaded file takes precedence over the remote URL, matching the URI used when
            // the queue is built.
            val targetUrl = tracks[index].localUri ?: tracks[index].url
            val isSameTrack = currentItem?.localConfiguration?.uri?.toString() == targetUrl
            
            // Toggle only when the controller already sits on this index, is not idle and holds
            // the same URI; any mismatch rebuilds the whole queue instead.
            if (controller.currentMediaItemIndex == index && controller.playbackState != androidx.media3.common.Player.STATE_IDLE && isSameTrack) {
                if (controller.isPlaying) controller.pause() else controller.play()
                _showMiniPlayer.value = true
            } else {
                // Every track is queued, locked ones included, so next and previous can move
                // across the full list.
                val androidTracks = tracks.map {
                    MediaItem.Builder()
                        .setUri(it.localUri ?: it.url)
                        .setMediaMetadata(MediaMetadata.Builder().setTitle(it.title).build())
                        .build()
                }
                controller.setMediaItems(androidTracks)
                
                // The saved index is compared only by position in the list, so resuming applies
                // whenever the same index is played again with a stored position above zero.
                val savedIdx = prefs.getInt("lastIndex", -1)
                val savedPos = prefs.getLong("lastPosition", 0L)
                
                // Resume from the saved position when the saved track is played again
                if (index == savedIdx && savedPos > 0L) {
                    controller.seekTo(index, savedPos)
                } else {
                    controller.seekTo(index, 0L)
                }
                
                controller.prepare()
                controller.play()
                _currentTrackIndex.value = index
                repository.saveLastPlayedTrackIndex(tracks[index].productId, index)
                _showMiniPlayer.value = true
            }
        }
    }

    fun dismissMiniPlayer() {
        _showMiniPlayer.value = false
    }

    fun togglePlay() {
        mediaController?.run {
            if (isPlaying) {
                pause()
            } else {
                play()
            }
        }
    }

    fun skipToNext() {
        mediaController?.run {
            seekToNext()
        }
    }

    fun skipToPrevious() {
        mediaController?.run {
            seekToPrevious()
        }
    }

    fun downloadTrack(productId: Int, title: String, url: String) {
        viewModelScope.launch {
            // Entries are keyed by URL, so a second download of the same URL overwrites the first
            // entry; a new map is assigned each time so the flow emits.
            _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                this[url] = DownloadInfo(title, 0f)
            }
            val result = com.evleria.dreamcode.data.repository.Downloader.downloadFile(
                getApplication(), url, title
            ) { progress ->
                _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                    this[url] = DownloadInfo(title, progress)
                }
            }
            if (result != null) {
                repository.updateTrackLocalUri(productId, title, result)
            }
            // The entry is removed whether or not the download succeeded; a failure only leaves
            // the stored local URI unchanged.
            _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                remove(url)
            }
        }
    }

    fun deleteDownload(track: AudioTrack) {
        viewModelScope.launch {
            deleteDownloadWork(track, this@MainViewModel)
        }
    }
}
