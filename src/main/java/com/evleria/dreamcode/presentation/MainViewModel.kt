/*
 * Holds the app's screen state in one AndroidViewModel: each private MutableStateFlow is written
 * only here and exposed read-only, and loading work runs in viewModelScope against the shared
 * AudioShopRepository. Audio goes through a MediaController bound to AudioPlaybackService, which
 * init builds asynchronously, so player calls made through the nullable controller do nothing
 * until it connects. News, podcasts, articles and videos are paged lists, each with its own page
 * counter, current category and Job; a category change empties the list and restarts at page one.
 * SharedPreferences keep the text scale, favorites, downloaded podcasts and the last-played item,
 * and push extras become a notification detail or a pending chat product. LoginState models the
 * login flow's states.
 */
package com.evleria.dreamcode.presentation

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evleria.dreamcode.BuildConfig
import com.evleria.dreamcode.data.remote.CheckoutPreviewResponse
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.data.repository.Downloader
import com.evleria.dreamcode.domain.model.AppVersionInfo
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Banner
import com.evleria.dreamcode.domain.model.Category
import com.evleria.dreamcode.domain.model.ChatMessage
import com.evleria.dreamcode.domain.model.ChatProduct
import com.evleria.dreamcode.domain.model.Consultation
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.NotificationButton
import com.evleria.dreamcode.domain.model.NotificationPayload
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.StoredNotification
import com.evleria.dreamcode.domain.model.User
import com.evleria.dreamcode.domain.model.Video
import com.evleria.dreamcode.playback.AudioPlaybackService
import com.evleria.dreamcode.util.UpdateDownloadResult
import com.evleria.dreamcode.util.UpdateManager
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Owns every flow, job and page counter below, so screens that share one instance see the same
 * playback, login, store and chat state.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Shared repository from getInstance; it is internal, as are several backing fields, so code
     * in the same module that is handed this view model can reach it.
     */
    internal val repository = AudioShopRepository.getInstance(application)
    /**
     * One private preferences file holds textScale, favorites, downloaded_podcasts and the
     * last-played keys lastIndex, lastPosition, lastTitle, lastSubtitle and lastImage.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("AudioShopPrefs", Context.MODE_PRIVATE)

    /**
     * -1 means no track is selected; playTrack and prepareCourse set it to an index into
     * _currentTracks.
     */
    internal val _currentTrackIndex = MutableStateFlow(-1)
    val currentTrackIndex: StateFlow<Int> = _currentTrackIndex
    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    /**
     * Restores the last title from preferences, and the same fixed Persian placeholder is used
     * when the key is absent and when getString hands back null.
     */
    private val _lastPlayedTitle = MutableStateFlow(prefs.getString("lastTitle", "هیچ صوتی در حال پخش نیست") ?: "هیچ صوتی در حال پخش نیست")
    val lastPlayedTitle: StateFlow<String> = _lastPlayedTitle
    internal val _lastPlayedSubtitle = MutableStateFlow(prefs.getString("lastSubtitle", "") ?: "")
    val lastPlayedSubtitle: StateFlow<String> = _lastPlayedSubtitle
    private val _lastPlayedImage = MutableStateFlow(prefs.getString("lastImage", "") ?: "")
    val lastPlayedImage: StateFlow<String> = _lastPlayedImage
    /**
     * -1 means none. playTrack sets this to the track's product and resets the podcast id to -1,
     * and playPodcast does the reverse, so after either call at most one of the two ids is
     * non-negative.
     */
    private val _lastPlayedProductId = MutableStateFlow(-1)
    val lastPlayedProductId: StateFlow<Int> = _lastPlayedProductId
    private val _lastPlayedPodcastId = MutableStateFlow(-1)
    val lastPlayedPodcastId: StateFlow<Int> = _lastPlayedPodcastId

    /**
     * Read synchronously during construction. If the "textScale" key is absent, the scale
     * defaults to 1.0.
     */
    private val _textScale = MutableStateFlow(prefs.getFloat("textScale", 1.0f))
    val textScale: StateFlow<Float> = _textScale

    /**
     * Written by seekTo right away and by the progress job that onIsPlayingChanged starts.
     */
    internal val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition
    internal val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration
    /**
     * Mirrors the speed last passed to setPlaybackSpeed; it starts at 1.0 and is not read back
     * from the controller.
     */
    internal val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed

    /**
     * 0 means the sleep timer is off; cycleSleepTimer moves it through 15, 30, 45 and 60.
     */
    internal val _sleepTimerMinutes = MutableStateFlow(0)
    val sleepTimerMinutes: StateFlow<Int> = _sleepTimerMinutes

    private val _showMiniPlayer = MutableStateFlow(false)
    val showMiniPlayer: StateFlow<Boolean> = _showMiniPlayer

    /**
     * Internal, unlike most backing fields here; the init block collects
     * repository.getDownloadedTracks() through DownloadedTracksCollector.
     */
    internal val _downloadedTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val downloadedTracks: StateFlow<List<AudioTrack>> = _downloadedTracks
    /**
     * Maps a podcast id to its downloaded file path or URI and is persisted as JSON under
     * downloaded_podcasts, so downloads survive a restart.
     */
    private val _downloadedPodcasts = MutableStateFlow<Map<Int, String>>(emptyMap())
    val downloadedPodcasts: StateFlow<Map<Int, String>> = _downloadedPodcasts

    private val mediaUrlRegex = Regex("""https?://[^\s"'<>)]+\.(?:mp3|m4a|aac|wav|ogg|oga|opus|flac|mp4|m4v|webm|mov|mkv|m3u8|mpd)(?:\?[^\s"'<>)]*)?""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is the id after /Video/Embed/ or /embed/ and must be at least eight characters of
     * letters, digits, '_' or '-'; for "/embed/abcd1234" the id is "abcd1234", and a
     * seven-character id does not match.
     */
    private val iraniHlsEmbedRegex = Regex("""(?:/Video/Embed/|/embed/)([A-Za-z0-9_-]{8,})""", RegexOption.IGNORE_CASE)
    /**
     * Matches a double-quoted run of 300 or more base64 characters with up to two '=' of padding;
     * group 1 holds the run without its quotes.
     */
    internal val iraniHlsB64Regex = Regex("\\\"([A-Za-z0-9+/]{300,}={0,2})\\\"")
    /**
     * Built only on first use, so a session that never resolves an iraniHls video creates no
     * client; connects give up after 8 seconds and reads after 10.
     */
    internal val iraniHlsClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Filled by getSavedUser() during construction. It must stay declared before userPhone and
     * products, because property initializers run in declaration order and both read _currentUser.
     */
    private val _currentUser = MutableStateFlow(repository.getSavedUser())
    val currentUser: StateFlow<User?> = _currentUser
    /**
     * Derived from _currentUser through UserPhoneFlow and started eagerly with "" as its value
     * until the first emission.
     */
    val userPhone: StateFlow<String> = UserPhoneFlow(_currentUser)
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Starts as Success when a user is already saved, so a returning user skips the login screen
     * without a network call.
     */
    private val _loginState = MutableStateFlow<LoginState>(if (repository.getSavedUser() != null) LoginState.Success else LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    /**
     * Loaded from preferences by loadFavorites in init and replaced by toggleFavorite.
     */
    private val _favorites = MutableStateFlow<List<FavoriteItem>>(emptyList())
    val favorites: StateFlow<List<FavoriteItem>> = _favorites

    /**
     * Products follow the logged-in user's id. distinctUntilChanged skips re-subscribing when a new
     * User object carries the same id, and flatMapLatest drops the previous user's stream on a
     * switch. No user (id -1) gives an empty list.
     */
    val products: StateFlow<List<Product>> = _currentUser
        .map { it?.id ?: -1 }
        .distinctUntilChanged()
        .flatMapLatest { userId -> repository.getOfflineProducts(userId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * True only while the fetchProducts job runs; its finally block resets it even on failure or
     * cancellation.
     */
    private val _isProductsLoading = MutableStateFlow(false)
    val isProductsLoading: StateFlow<Boolean> = _isProductsLoading

    /**
     * Filled only by fetchAllProducts, separately from the per-user products flow above.
     */
    private val _allProducts = MutableStateFlow<List<Product>>(emptyList())
    val allProducts: StateFlow<List<Product>> = _allProducts
    private val _isAllProductsLoading = MutableStateFlow(false)
    val isAllProductsLoading: StateFlow<Boolean> = _isAllProductsLoading
    /**
     * setProductsTab writes this only when the value differs.
     */
    private val _productsTab = MutableStateFlow(0)
    val productsTab: StateFlow<Int> = _productsTab

    private val _paymentGateways = MutableStateFlow<List<PaymentGateway>>(emptyList())
    val paymentGateways: StateFlow<List<PaymentGateway>> = _paymentGateways
    private val _isPaymentLoading = MutableStateFlow(false)
    val isPaymentLoading: StateFlow<Boolean> = _isPaymentLoading
    private val _paymentError = MutableStateFlow<String?>(null)
    val paymentError: StateFlow<String?> = _paymentError
    /**
     * One-shot event: startCheckout sets it when the gateway needs payment, and the screen clears
     * it with consumePaymentRedirect after acting on it.
     */
    private val _paymentRedirect = MutableStateFlow<PaymentRedirect?>(null)
    val paymentRedirect: StateFlow<PaymentRedirect?> = _paymentRedirect
    /**
     * One-shot flag set when checkout needs no payment, cleared by consumeFreePurchaseCompleted.
     */
    private val _freePurchaseCompleted = MutableStateFlow(false)
    val freePurchaseCompleted: StateFlow<Boolean> = _freePurchaseCompleted

    /**
     * Latest invoice preview from previewCheckout; a failed preview leaves the previous value and
     * sets couponError.
     */
    private val _checkoutPreview = MutableStateFlow<CheckoutPreviewResponse?>(null)
    val checkoutPreview: StateFlow<CheckoutPreviewResponse?> = _checkoutPreview
    private val _isCheckoutPreviewLoading = MutableStateFlow(false)
    val isCheckoutPreviewLoading: StateFlow<Boolean> = _isCheckoutPreviewLoading
    private val _couponError = MutableStateFlow<String?>(null)
    val couponError: StateFlow<String?> = _couponError

    /**
     * The list playTrack indexes into; playProduct, prepareCourse, playTrackDirectly and
     * loadTracks replace it, and logout empties it.
     */
    internal val _currentTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val currentTracks: StateFlow<List<AudioTrack>> = _currentTracks
    private val _isTracksLoading = MutableStateFlow(false)
    val isTracksLoading: StateFlow<Boolean> = _isTracksLoading

    /**
     * Keyed by the media URL, each value holding the title and progress; an entry is removed when
     * its download ends, whether or not a file came back.
     */
    private val _activeDownloads = MutableStateFlow<Map<String, DownloadInfo>>(emptyMap())
    val activeDownloads: StateFlow<Map<String, DownloadInfo>> = _activeDownloads

    private val _news = MutableStateFlow<List<News>>(emptyList())
    val news: StateFlow<List<News>> = _news
    private val _podcasts = MutableStateFlow<List<Podcast>>(emptyList())
    val podcasts: StateFlow<List<Podcast>> = _podcasts
    private val _articles = MutableStateFlow<List<Article>>(emptyList())
    val articles: StateFlow<List<Article>> = _articles
    private val _banners = MutableStateFlow<List<Banner>>(emptyList())
    val banners: StateFlow<List<Banner>> = _banners
    /**
     * These store defaults hold only until fetchAppConfig, openStore or fetchHomeData writes
     * cached or fetched config values.
     */
    private val _showStoreButton = MutableStateFlow(true)
    val showStoreButton: StateFlow<Boolean> = _showStoreButton
    private val _storeUrl = MutableStateFlow("https://shop.example/productcat/cat1/")
    val storeUrl: StateFlow<String> = _storeUrl
    private val _storeTitle = MutableStateFlow("فروشگاه")
    val storeTitle: StateFlow<String> = _storeTitle
    private val _storeIconUrl = MutableStateFlow("")
    val storeIconUrl: StateFlow<String?> = _storeIconUrl
    private val _updateInfo = MutableStateFlow<AppVersionInfo?>(null)
    /**
     * Set by checkForAppUpdate; downloadAndInstallAppUpdate reads its apkUrl and does nothing
     * while it is null.
     */
    val updateInfo: StateFlow<AppVersionInfo?> = _updateInfo
    private val _updateCheckDone = MutableStateFlow(false)
    val updateCheckDone: StateFlow<Boolean> = _updateCheckDone

    /**
     * True only when the fetched versionCode is greater than BuildConfig.VERSION_CODE.
     */
    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable
    private val _videos = MutableStateFlow<List<Video>>(emptyList())
    val videos: StateFlow<List<Video>> = _videos
    private val _videoCategories = MutableStateFlow<List<Category>>(emptyList())
    val videoCategories: StateFlow<List<Category>> = _videoCategories
    private val _podcastCategories = MutableStateFlow<List<Category>>(emptyList())
    val podcastCategories: StateFlow<List<Category>> = _podcastCategories
    private val _newsCategories = MutableStateFlow<List<Category>>(emptyList())
    val newsCategories: StateFlow<List<Category>> = _newsCategories
    private val _articleCategories = MutableStateFlow<List<Category>>(emptyList())
    val articleCategories: StateFlow<List<Category>> = _articleCategories
    private val _productCategories = MutableStateFlow<List<Category>>(emptyList())
    val productCategories: StateFlow<List<Category>> = _productCategories

    private val _isLoadingMoreNews = MutableStateFlow(false)
    val isLoadingMoreNews: StateFlow<Boolean> = _isLoadingMoreNews
    /**
     * Each hasMore flag starts true, turns false on an empty page or a failed fetch, and is reset
     * to true by a category change or fetchHomeData.
     */
    private val _hasMoreNews = MutableStateFlow(true)
    val hasMoreNews: StateFlow<Boolean> = _hasMoreNews
    private val _isLoadingMorePodcasts = MutableStateFlow(false)
    val isLoadingMorePodcasts: StateFlow<Boolean> = _isLoadingMorePodcasts
    private val _hasMorePodcasts = MutableStateFlow(true)
    val hasMorePodcasts: StateFlow<Boolean> = _hasMorePodcasts
    private val _isLoadingMoreArticles = MutableStateFlow(false)
    val isLoadingMoreArticles: StateFlow<Boolean> = _isLoadingMoreArticles
    private val _hasMoreArticles = MutableStateFlow(true)
    val hasMoreArticles: StateFlow<Boolean> = _hasMoreArticles
    private val _isLoadingMoreVideos = MutableStateFlow(false)
    val isLoadingMoreVideos: StateFlow<Boolean> = _isLoadingMoreVideos
    private val _hasMoreVideos = MutableStateFlow(true)
    val hasMoreVideos: StateFlow<Boolean> = _hasMoreVideos

    /**
     * Progress as reported by UpdateManager.downloadApk's callback; reset to 0 before each check
     * and each download.
     */
    private val _updateDownloadProgress = MutableStateFlow(0f)
    val updateDownloadProgress: StateFlow<Float> = _updateDownloadProgress
    private val _updateDownloading = MutableStateFlow(false)
    val updateDownloading: StateFlow<Boolean> = _updateDownloading
    private val _updateError = MutableStateFlow<String?>(null)
    val updateError: StateFlow<String?> = _updateError
    /**
     * Set only by a successful download; installAppUpdate does nothing while it is null.
     */
    private val _updateDownloadedFile = MutableStateFlow<File?>(null)
    val updateDownloadedFile: StateFlow<File?> = _updateDownloadedFile

    private val _productsError = MutableStateFlow<String?>(null)
    val productsError: StateFlow<String?> = _productsError

    // ── Push notification state ──────────────────────────────────────────────

    private val _notificationDetail = MutableStateFlow<NotificationPayload?>(null)
    val notificationDetail: StateFlow<NotificationPayload?> = _notificationDetail

    /** Product to open the chat screen for. */
    private val _pendingChatProductId = MutableStateFlow<Int?>(null)
    val pendingChatProductId: StateFlow<Int?> = _pendingChatProductId

    /** Product whose chat screen is currently open. */
    private val _activeChatProductId = MutableStateFlow<Int?>(null)
    val activeChatProductId: StateFlow<Int?> = _activeChatProductId

    /**
     * Upstream repository flows stay collected for 5 seconds after the last subscriber leaves, so
     * a quick screen change does not restart them.
     */
    val notifications: StateFlow<List<StoredNotification>> = repository.getStoredNotifications()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val unreadNotificationCount: StateFlow<Int> = repository.getUnreadNotificationCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── ALL PRODUCTS STATE ───────────────────────────────────────────────────

    private val _allProductsError = MutableStateFlow<String?>(null)
    val allProductsError: StateFlow<String?> = _allProductsError

    // ── CONSULTATIONS STATE ───────────────────────────────────────────────────

    private val _consultations        = MutableStateFlow<List<Consultation>>(emptyList())
    val consultations: StateFlow<List<Consultation>> = _consultations
    private val _consultationsLoading = MutableStateFlow(false)
    val consultationsLoading: StateFlow<Boolean> = _consultationsLoading
    private val _consultationsError   = MutableStateFlow<String?>(null)
    val consultationsError: StateFlow<String?> = _consultationsError
    /** Total unread admin messages across all product chats. */
    val totalConsultationUnread: StateFlow<Int> = _consultations
        .map { it.sumOf { c -> c.unreadCount } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ── CHAT STATE ────────────────────────────────────────────────────────────

    private val _chatProduct        = MutableStateFlow<ChatProduct?>(null)
    val chatProduct: StateFlow<ChatProduct?> = _chatProduct

    private val _chatMessages       = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages

    private val _chatActive         = MutableStateFlow(false)
    val chatActive: StateFlow<Boolean> = _chatActive

    /**
     * Copied from the server chat payload on open and on every successful poll.
     */
    private val _chatRemainingDays  = MutableStateFlow(0)
    val chatRemainingDays: StateFlow<Int> = _chatRemainingDays

    private val _chatLoading        = MutableStateFlow(false)
    val chatLoading: StateFlow<Boolean> = _chatLoading

    private val _chatSending        = MutableStateFlow(false)
    val chatSending: StateFlow<Boolean> = _chatSending

    private val _chatError          = MutableStateFlow<String?>(null)
    val chatError: StateFlow<String?> = _chatError

    /**
     * Each loader keeps its own Job, so a new call can cancel the old one or, for products, skip
     * while one is active.
     */
    private var allProductsJob: Job? = null
    private var articlesJob: Job? = null
    /**
     * Each page counter holds the last page that returned items, starting at 1; the next call for
     * the same category asks for that page plus one.
     */
    private var articlesPage = 1
    private var currentArticleCategory: Int? = null
    private var currentNewsCategory: Int? = null
    private var currentPodcastCategory: Int? = null
    private var currentVideoCategory: Int? = null
    /**
     * Null until the controller future completes in init; every use goes through ?. or an early
     * return, so earlier calls have no effect on playback.
     */
    internal var mediaController: MediaController? = null
    private var newsJob: Job? = null
    private var newsPage = 1
    private var podcastsJob: Job? = null
    private var podcastsPage = 1
    private var productsJob: Job? = null
    private var progressJob: Job? = null
    private var sleepTimerJob: Job? = null
    private var trackJob: Job? = null
    private var videosJob: Job? = null
    private var videosPage = 1

    /**
     * Initializers and init run in text order, so every flow above is assigned before the calls
     * below start loading into them.
     */
    init {
        // These loads run once per view model; products are fetched only when a saved user exists,
        // matching the gate inside fetchProducts.
        loadFavorites()
        loadDownloadedPodcasts()
        fetchAllCategories()
        repository.syncPushToken()
        if (repository.getSavedUser() != null) {
            fetchProducts()
        }

        // Each downloaded-tracks emission first swaps local files into a loaded queue; with no
        // controller the count is taken as 0 and nothing is swapped.
        viewModelScope.launch {
            repository.getDownloadedTracks().onEach { downloaded ->
                if (mediaController?.mediaItemCount ?: 0 > 0) {
                    applyOfflineTracks(downloaded)
                }
            }.collect(DownloadedTracksCollector(this@MainViewModel))
        }

        // Initialize MediaController
        val sessionToken = SessionToken(application, ComponentName(application, AudioPlaybackService::class.java))
        val controllerFuture = MediaController.Builder(application, sessionToken).buildAsync()
        // The listener runs on the main executor, so the controller is assigned and its listeners
        // added on the main thread, where Media3 controllers are used.
        controllerFuture.addListener({
            mediaController = controllerFuture.get().apply {
                // MainPlayerListener is handed this view model; the extra listener below starts
                // position polling when playback starts and refreshes duration when the timeline
                // changes or the player is ready or buffering.
                addListener(MainPlayerListener(application, this@MainViewModel))
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (isPlaying) {
                            startProgressUpdate()
                        }
                    }
                    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                        updateDuration()
                    }
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                            updateDuration()
                        }
                    }
                })
            }
        }, ContextCompat.getMainExecutor(application))
    }

    private fun startProgressUpdate() {
        // Cancelling first keeps a single polling loop, even when play and pause toggle quickly.
        progressJob?.cancel()
        progressJob = viewModelScope.launch { pollPlaybackPosition() }
    }

    private fun updateDuration() {
        // Media3 reports C.TIME_UNSET, a negative value, while duration is unknown.
        mediaController?.let { _duration.value = it.duration.coerceAtLeast(0L) }
    }

    // Points queued items at their downloaded files. The playing item is left alone, since
    // replacing it would restart it.
    private fun applyOfflineTracks(downloaded: List<AudioTrack>) {
        val controller = mediaController ?: return
        for (i in 0 until controller.mediaItemCount) {
            val item = controller.getMediaItemAt(i)
            val localUri = downloaded.firstOrNull { it.url == item.localConfiguration?.uri?.toString() }?.localUri
            if (localUri != null && i != controller.currentMediaItemIndex) {
                controller.replaceMediaItem(i, item.buildUpon().setUri(localUri).build())
            }
        }
    }

    /**
     * The scale is applied in memory at once and written to preferences asynchronously by apply(),
     * so the next launch reads it in the field initializer above.
     */
    fun setTextScale(scale: Float) {
        _textScale.value = scale
        prefs.edit().putFloat("textScale", scale).apply()
    }

    // Steps the sleep timer through off -> 15 -> 30 -> 45 -> 60 -> off minutes.
    fun cycleSleepTimer() {
        val next = when (_sleepTimerMinutes.value) {
            0 -> 15
            15 -> 30
            30 -> 45
            45 -> 60
            else -> 0
        }
        _sleepTimerMinutes.value = next
        // Any running timer is cancelled first, so each step restarts the countdown from the new
        // value, and turning it off leaves no job.
        sleepTimerJob?.cancel()
        if (next > 0) {
            sleepTimerJob = viewModelScope.launch { pauseAfterSleepTimer(next) }
        }
    }

    /**
     * The position flow is updated right away rather than waiting for the next progress poll.
     */
    fun seekTo(position: Long) {
        mediaController?.seekTo(position)
        _currentPosition.value = position
    }

    fun setPlaybackSpeed(speed: Float) {
        mediaController?.setPlaybackSpeed(speed)
        _playbackSpeed.value = speed
    }

    /**
     * Called from outside this class; playTrack reads lastIndex and lastPosition back to resume,
     * and the title, subtitle and image keys seed the last-played flows on the next launch.
     */
    internal fun savePlaybackState() {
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

    /**
     * Fetches tracks from the network, then takes one snapshot from the offline store, so the
     * queue is built from whatever the store holds after the fetch; nothing plays when that
     * snapshot is empty.
     */
    fun playProduct(productId: Int, title: String, imageUrl: String) {
        viewModelScope.launch {
            repository.fetchAudioTracks(productId)
            val tracks = repository.getOfflineTracks(productId).first()
            _currentTracks.value = tracks
            if (tracks.isNotEmpty()) {
                val lastIndex = repository.getLastPlayedTrackIndex(productId)
                val startIndex = firstPlayableIndex(tracks, lastIndex)
                playTrack(startIndex, title, imageUrl)
            }
        }
    }

    /**
     * Like playProduct, but it only points the index at the start track and resets the position;
     * audio starts only when that track is not video.
     */
    fun prepareCourse(productId: Int, title: String, imageUrl: String) {
        viewModelScope.launch {
            repository.fetchAudioTracks(productId)
            val tracks = repository.getOfflineTracks(productId).first()
            _currentTracks.value = tracks
            if (tracks.isNotEmpty()) {
                val lastIndex = repository.getLastPlayedTrackIndex(productId)
                val startIndex = firstPlayableIndex(tracks, lastIndex)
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

    // A track is video by its media type or its URL, as for podcasts.
    private fun isTrackVideo(track: AudioTrack): Boolean =
        track.mediaType.equals("video", ignoreCase = true) || isVideoMediaUrl(track.url)

    // Pick the last-played track only if it's still playable (not locked);
    // otherwise fall back to the first unlocked track, or 0 if none.
    private fun firstPlayableIndex(tracks: List<AudioTrack>, preferred: Int): Int {
        if (preferred >= 0 && preferred < tracks.size && !tracks[preferred].locked) {
            return preferred
        }
        // Example: with tracks locked, open, open, a preferred index of 0 or 5 gives 1; when all
        // are locked the result is 0, and playTrack then refuses that locked track with a toast.
        return tracks.indexOfFirst { !it.locked }.takeIf { it >= 0 } ?: 0
    }

    /**
     * Missing key gives "{}", an empty map; a decode failure keeps the current empty map and only
     * prints the stack trace.
     */
    private fun loadDownloadedPodcasts() {
        val json = prefs.getString("downloaded_podcasts", "{}") ?: "{}"
        try {
            val map: Map<Int, String> = Json.decodeFromString(json)
            _downloadedPodcasts.value = map
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The in-memory flow is updated before the write, so a serialization failure still leaves the
     * new map visible for this session.
     */
    private fun saveDownloadedPodcasts(map: Map<Int, String>) {
        _downloadedPodcasts.value = map
        try {
            val json = Json.encodeToString(map)
            prefs.edit().putString("downloaded_podcasts", json).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Progress is keyed by the podcast URL, and the saved file is recorded under the podcast id; a
     * null path means no file, so nothing is recorded.
     */
    fun downloadPodcast(podcast: Podcast) {
        viewModelScope.launch {
            // Set active download
            _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                put(podcast.url, DownloadInfo(podcast.title, 0f))
            }

            // The third argument, "podcast_" plus the id, is passed to Downloader.downloadFile as
            // the name for this download.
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
            // The entry is removed from the map even when the file could not be deleted.
            val updated = _downloadedPodcasts.value.toMutableMap()
            updated.remove(podcastId)
            saveDownloadedPodcasts(updated)
        }
    }

    private fun extractMediaUrlFromHtml(html: String?): String? {
        if (html.isNullOrBlank()) return null
        val match = mediaUrlRegex.find(html)
        // The pattern has no groups, so the whole match is the URL.
        return match?.value
    }

    fun hasIraniHlsEmbed(content: String?): Boolean {
        // True only for non-blank content that contains an /embed/ or /Video/Embed/ segment with
        // an id of eight or more characters.
        return !content.isNullOrBlank() && iraniHlsEmbedRegex.containsMatchIn(content)
    }

    internal fun iraniHlsIdFrom(content: String): String? {
        // Returns the id from the first such embed segment, or null when none matches.
        return iraniHlsEmbedRegex.find(content)?.groupValues?.get(1)
    }

    fun getPodcastDownloadPath(podcastId: Int): String? = _downloadedPodcasts.value[podcastId]

    // Runs the HLS lookup for the given content off the main thread; empty when nothing resolves.
    suspend fun resolveIraniHlsVideoUrl(content: String?): String = withContext(Dispatchers.IO) {
        IraniHlsVideoUrlResolver(this@MainViewModel, content)().orEmpty()
    }

    /**
     * Order of preference: the downloaded path, then the podcast's own url, then the first media
     * URL found in its description HTML, else an empty string.
     */
    fun resolvePodcastMediaUrl(podcast: com.evleria.dreamcode.domain.model.Podcast): String {
        val localPath = _downloadedPodcasts.value[podcast.id]
        if (!localPath.isNullOrBlank()) return localPath
        if (podcast.url.isNotBlank()) return podcast.url
        return extractMediaUrlFromHtml(podcast.description).orEmpty()
    }

    fun isVideoPodcast(podcast: com.evleria.dreamcode.domain.model.Podcast): Boolean {
        // Either signal counts: a "video" media type in any letter case, or a resolved URL that
        // isVideoMediaUrl accepts.
        val url = resolvePodcastMediaUrl(podcast)
        return podcast.mediaType.equals("video", ignoreCase = true) || isVideoMediaUrl(url)
    }

    fun playPodcast(podcast: com.evleria.dreamcode.domain.model.Podcast) {
        val localPath = _downloadedPodcasts.value[podcast.id]
        // Same preference order as resolvePodcastMediaUrl, worked out inline so an empty result
        // can trigger the toast below.
        val webUrl = podcast.url.ifBlank { extractMediaUrlFromHtml(podcast.description).orEmpty() }
        val mediaUrl = when {
            !localPath.isNullOrBlank() -> localPath
            webUrl.isNotBlank() -> webUrl
            else -> null
        }

        // Local helper so the missing-link message shows as a long toast on the application
        // context.
        fun sayToast(msg: String) {
            android.widget.Toast.makeText(getApplication(), msg, android.widget.Toast.LENGTH_LONG).show()
        }

        // With no playable link the last-played state is left untouched and nothing reaches the
        // controller.
        if (mediaUrl.isNullOrBlank()) {
            sayToast(
                "لینک فایل این پادکست در سایت ثبت نشده است. پست را در وردپرس باز کنید و در پنل «اطلاعات فایل صوتی/ویدیویی» لینک مستقیم MP3 را وارد و ذخیره کنید، سپس صفحه را رفرش کنید."
            )
            return
        }

        // Podcasts get a fixed Persian title with the podcast title as subtitle, and product id -1
        // marks that the last item was not a course track.
        _lastPlayedTitle.value = "پادکست"
        _lastPlayedSubtitle.value = podcast.title
        _lastPlayedImage.value = podcast.imageUrl
        _lastPlayedProductId.value = -1
        _lastPlayedPodcastId.value = podcast.id
        prefs.edit()
            .putString("lastTitle", "پادکست")
            .putString("lastSubtitle", podcast.title)
            .putString("lastImage", podcast.imageUrl)
            .apply()

        // A podcast plays as a single item that replaces the whole queue, unlike playTrack, which
        // loads a product's full track list.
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
        // The mini player is shown only when a controller exists to play the item.
        mediaController?.let {
            it.setMediaItem(item)
            it.prepare()
            it.play()
            _showMiniPlayer.value = true
        }
    }


    fun playTrackDirectly(track: AudioTrack) {
        viewModelScope.launch {
            val allTracks = repository.getOfflineTracks(track.productId).first()
            _currentTracks.value = allTracks
            // The track is found by title, so if two tracks share a title the first one is played;
            // a missing title plays nothing.
            val index = allTracks.indexOfFirst { it.title == track.title }
            if (index != -1) {
                // Product title and image come from the cached product list; without a match the
                // title falls back to a fixed Persian label and the image to the track's own.
                val cachedUser = repository.getSavedUser()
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
        // An empty list or an out-of-range index returns silently, for example index 3 with three
        // tracks.
        if (tracks.isEmpty() || index < 0 || index >= tracks.size) return
        if (tracks[index].locked) {
            android.widget.Toast.makeText(
                getApplication(),
                "برای بازشدن ادامه محتوا، لطفاً دوره را خریداری کنید.",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // The last-played ids are updated before the controller check, so they change even while
        // the controller is still connecting.
        _lastPlayedProductId.value = tracks[index].productId
        _lastPlayedPodcastId.value = -1
        // Blank arguments keep the previous title and image, which lets callers that pass nothing
        // keep the current header.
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
            val targetUrl = tracks[index].localUri ?: tracks[index].url
            // Compares the controller's current URI with the target, local copy first; a track
            // swapped to a local file since it was queued therefore counts as a different track.
            val isSameTrack = currentItem?.localConfiguration?.uri?.toString() == targetUrl
            
            // Only when index, URI and a non-idle player all agree is the tap treated as
            // play/pause, so tapping the playing track pauses it instead of restarting it.
            if (controller.currentMediaItemIndex == index && controller.playbackState != androidx.media3.common.Player.STATE_IDLE && isSameTrack) {
                if (controller.isPlaying) controller.pause() else controller.play()
                _showMiniPlayer.value = true
            } else {
                // Every call on the other branch rebuilds the whole queue from _currentTracks,
                // preferring local files, so skip next and previous move within this product.
                val mediaItems = tracks.map {
                    MediaItem.Builder()
                        .setUri(it.localUri ?: it.url)
                        .setMediaMetadata(MediaMetadata.Builder().setTitle(it.title).build())
                        .build()
                }
                controller.setMediaItems(mediaItems)
                
                // The saved pair is matched on index alone: with lastIndex 2 and lastPosition
                // 30000, playing index 2 starts at 30 seconds, and any other index starts at 0.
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
                // The index is stored per product, and playProduct and prepareCourse read it back
                // through getLastPlayedTrackIndex to choose their start track.
                repository.saveLastPlayedTrackIndex(tracks[index].productId, index)
                _showMiniPlayer.value = true
            }
        }
    }

    fun dismissMiniPlayer() {
        _showMiniPlayer.value = false
    }

    fun togglePlay() {
        // run with isPlaying reads the controller's current state, so a toggle sent before the
        // controller connects is dropped.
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

    /**
     * Progress is keyed by the track URL; on success the local file is recorded against the
     * product and title, and the downloaded-tracks flow collected in init can then reach the
     * player queue.
     */
    fun downloadTrack(productId: Int, title: String, url: String) {
        viewModelScope.launch {
            _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                this[url] = DownloadInfo(title, 0f)
            }
            // Here the track title is the name argument, whereas podcasts use an id-based name.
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
            _activeDownloads.value = _activeDownloads.value.toMutableMap().apply {
                remove(url)
            }
        }
    }

    /** A track is downloaded when it has a local copy to play. */
    fun isTrackDownloaded(track: AudioTrack): Boolean = track.localUri != null

    fun deleteDownload(track: AudioTrack) {
        // The delete runs in viewModelScope through deleteDownloadWork, so the call returns at
        // once.
        viewModelScope.launch {
            deleteDownloadWork(track)
        }
    }

    private fun fetchAllCategories() {
        // The five category lookups run one after another in one coroutine, and a failed lookup
        // leaves that list as it was without stopping the rest.
        viewModelScope.launch {
            val videoCats = repository.fetchCategories("video")
            if (videoCats.isSuccess) _videoCategories.value = videoCats.getOrThrow()
            
            val podcastCats = repository.fetchCategories("podcast")
            if (podcastCats.isSuccess) _podcastCategories.value = podcastCats.getOrThrow()
            
            val newsCats = repository.fetchCategories("news")
            if (newsCats.isSuccess) _newsCategories.value = newsCats.getOrThrow()
            
            val articleCats = repository.fetchCategories("category")
            if (articleCats.isSuccess) _articleCategories.value = articleCats.getOrThrow()
            
            val productCats = repository.fetchCategories("product")
            if (productCats.isSuccess) _productCategories.value = productCats.getOrThrow()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the controller's connection to the playback service when the view model is
        // destroyed; the service itself is not stopped here.
        mediaController?.release()
    }


    fun loadFavorites() {
        // A missing key falls back to "[]"; a decode failure leaves the current favorites
        // unchanged.
        val json = prefs.getString("favorites", null) ?: "[]"
        try {
            val list = Json.decodeFromString(ListSerializer(FavoriteItem.serializer()), json)
            _favorites.value = list
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun toggleFavorite(item: FavoriteItem) {
        val currentList = _favorites.value.toMutableList()
        // Matching is by id alone, so toggling an item whose id is already present removes it even
        // when its other fields differ.
        val index = currentList.indexOfFirst { it.id == item.id }
        if (index != -1) {
            currentList.removeAt(index)
        } else {
            currentList.add(item)
        }
        _favorites.value = currentList
        // The full list is rewritten to preferences on every toggle.
        val json = Json.encodeToString(ListSerializer(FavoriteItem.serializer()), currentList)
        prefs.edit().putString("favorites", json).apply()
    }

    fun isFavorite(id: String): Boolean {
        return _favorites.value.any { it.id == id }
    }
    
    fun toggleFavoriteProduct(product: Product) {
        // Ids carry a type prefix, so product 5 becomes "product_5" and podcast 5 "podcast_5", and
        // the two never toggle each other.
        toggleFavorite(FavoriteItem("product_${product.id}", "product", product.title, product.featuredImage, product.id))
    }
    
    fun toggleFavoritePodcast(podcast: Podcast) {
        toggleFavorite(FavoriteItem("podcast_${podcast.id}", "podcast", podcast.title, podcast.imageUrl, podcast.id))
    }
    
    fun toggleFavoriteNews(news: News) {
        toggleFavorite(FavoriteItem("news_${news.id}", "news", news.title, news.imageUrl, news.id))
    }
    
    fun toggleFavoriteArticle(article: Article) {
        toggleFavorite(FavoriteItem("article_${article.id}", "article", article.title, article.imageUrl, article.id))
    }

    fun setProductsTab(tab: Int) {
        if (_productsTab.value != tab) {
            _productsTab.value = tab
        }
    }

    // ────────────────────────────────────────────
    // News Pagination
    // ────────────────────────────────────────────

    fun loadMoreNews(categoryId: Int? = null) {
        val isSameCategory = categoryId == currentNewsCategory
        currentNewsCategory = categoryId

        if (!isSameCategory) {
            _news.value = emptyList()
            _hasMoreNews.value = true
        }

        // A second call for the same category while a page is loading is dropped; a call for a new
        // category goes on and cancels the old load.
        if (_isLoadingMoreNews.value && isSameCategory) return

        // Cancel previous job (critical for category switches)
        newsJob?.cancel()

        _isLoadingMoreNews.value = true

        // Example: the first call for category 4 asks for page 1; later calls for category 4 ask
        // for 2, 3 and so on, and newsPage moves only when a page returns items.
        val nextPage = if (isSameCategory) newsPage + 1 else 1

        newsJob = viewModelScope.launch {
            try {
                val result = repository.fetchNews(nextPage, categoryId = categoryId)
                // The loading flag is cleared before the result is checked, so failed and empty
                // pages also end the spinner.
                _isLoadingMoreNews.value = false

                if (result.isSuccess) {
                    val newNews = result.getOrNull() ?: emptyList()

                    if (newNews.isEmpty()) {
                        _hasMoreNews.value = false
                        return@launch
                    }

                    newsPage = nextPage

                    val current = _news.value
                    _news.value = if (nextPage == 1) {
                        newNews
                    } else {
                        // Page 1 replaces the list; later pages add only ids not already present,
                        // so items that shift between pages while paging are not shown twice.
                        current + newNews.filter { item -> current.none { it.id == item.id } }
                    }
                } else {
                    _hasMoreNews.value = false
                }
            } catch (e: CancellationException) {
                // IMPORTANT: do NOT overwrite state here
            }
        }
    }


    // ────────────────────────────────────────────
    // Podcast Pagination
    // ────────────────────────────────────────────

    /**
     * @param categoryId The category to load podcasts for.
     */
    fun loadMorePodcasts(categoryId: Int? = currentPodcastCategory) {
        val isSameCategory = categoryId == currentPodcastCategory
        currentPodcastCategory = categoryId

        if (!isSameCategory) {
            _podcasts.value = emptyList()
            _hasMorePodcasts.value = true
        }

        if (_isLoadingMorePodcasts.value && isSameCategory) return

        // Cancel previous job (critical for category switches)
        podcastsJob?.cancel()

        _isLoadingMorePodcasts.value = true

        // Same paging rule as news: a new category starts at page 1, and the same category asks
        // for podcastsPage plus one.
        val nextPage = if (isSameCategory) podcastsPage + 1 else 1

        podcastsJob = viewModelScope.launch {
            try {
                val result = repository.fetchPodcasts(nextPage, categoryId = categoryId)
                _isLoadingMorePodcasts.value = false

                if (result.isSuccess) {
                    val newPodcasts = result.getOrNull() ?: emptyList()

                    if (newPodcasts.isEmpty()) {
                        _hasMorePodcasts.value = false
                        return@launch
                    }

                    podcastsPage = nextPage

                    val current = _podcasts.value
                    _podcasts.value = if (nextPage == 1) {
                        newPodcasts
                    } else {
                        // Later pages skip podcasts whose id is already listed.
                        current + newPodcasts.filter { item -> current.none { it.id == item.id } }
                    }
                } else {
                    _hasMorePodcasts.value = false
                }
            } catch (e: CancellationException) {
                // IMPORTANT: do NOT overwrite state here
            }
        }
    }


    // ────────────────────────────────────────────
    // Article Pagination
    // ────────────────────────────────────────────

    /**
     * @param categoryId The category to load articles for.
     */
    fun loadMoreArticles(categoryId: Int? = currentArticleCategory) {
        val isSameCategory = categoryId == currentArticleCategory
        currentArticleCategory = categoryId

        if (!isSameCategory) {
            _articles.value = emptyList()
            _hasMoreArticles.value = true
        }

        if (_isLoadingMoreArticles.value && isSameCategory) return

        // Cancel previous job (critical for category switches)
        articlesJob?.cancel()

        _isLoadingMoreArticles.value = true

        // A category switch restarts at page 1; the same category asks for articlesPage plus one.
        val nextPage = if (isSameCategory) articlesPage + 1 else 1

        articlesJob = viewModelScope.launch {
            try {
                val result = repository.fetchArticles(nextPage, categoryId = categoryId)
                _isLoadingMoreArticles.value = false

                if (result.isSuccess) {
                    val newArticles = result.getOrNull() ?: emptyList()

                    if (newArticles.isEmpty()) {
                        _hasMoreArticles.value = false
                        return@launch
                    }

                    articlesPage = nextPage

                    val current = _articles.value
                    _articles.value = if (nextPage == 1) {
                        newArticles
                    } else {
                        current + newArticles.filter { item -> current.none { it.id == item.id } }
                    }
                } else {
                    _hasMoreArticles.value = false
                }
            } catch (e: CancellationException) {
                // IMPORTANT: do NOT overwrite state here
            }
        }
    }

    // Loads paged videos by category, publishes the app configuration and store
    // link, and checks, downloads and installs app updates.
    fun loadMoreVideos(categoryId: Int?) {
        // The category is required here and has no default.
        val isSameCategory = categoryId == currentVideoCategory
        currentVideoCategory = categoryId

        if (!isSameCategory) {
            _videos.value = emptyList()
            _hasMoreVideos.value = true
        }

        if (_isLoadingMoreVideos.value && isSameCategory) return

        videosJob?.cancel()
        _isLoadingMoreVideos.value = true

        // Example: after fetchHomeData sets videosPage to 1, the next call with the category last
        // used here asks for page 2.
        val page = if (isSameCategory) videosPage + 1 else 1

        videosJob = viewModelScope.launch {
            try {
                val result = repository.fetchVideos(page = page, categoryId = categoryId)

                _isLoadingMoreVideos.value = false

                if (result.isSuccess) {
                    val newVideos = result.getOrNull().orEmpty()

                    if (newVideos.isEmpty()) {
                        _hasMoreVideos.value = false
                    } else {
                        videosPage = page

                        val currentList = _videos.value

                        _videos.value = if (page == 1) {
                            newVideos
                        } else {
                            // Existing ids go into a set, so each new video is checked without
                            // scanning the whole list.
                            val existingIds = currentList.map { it.id }.toSet()
                            currentList + newVideos.filter { it.id !in existingIds }
                        }
                    }
                } else {
                    _hasMoreVideos.value = false
                }
            } catch (_: CancellationException) {
            }
        }
    }

    /**
     * Cached config is published first so the store button appears without waiting; a successful
     * fetch then overwrites it, and a failed fetch leaves the cached values.
     */
    fun fetchAppConfig() {
        viewModelScope.launch {
            val cachedConfig = repository.getCachedAppConfig()
            _showStoreButton.value = cachedConfig.storeButtonEnabled
            _storeUrl.value = cachedConfig.storeUrl.orEmpty()
            _storeTitle.value = cachedConfig.storeTitle.orEmpty()
            _storeIconUrl.value = cachedConfig.storeIconUrl.orEmpty()

            val result = repository.fetchAppConfig()

            if (result.isSuccess) {
                val config = result.getOrThrow()
                _showStoreButton.value = config.storeButtonEnabled
                _storeUrl.value = config.storeUrl.orEmpty()
                _storeTitle.value = config.storeTitle.orEmpty()
                _storeIconUrl.value = config.storeIconUrl.orEmpty()
            }
        }
    }

    fun openStore(navigateToUrl: (String) -> Unit) {
        viewModelScope.launch {
            // A fresh config is fetched before opening, and a failed fetch falls back to the URL
            // already held.
            val result = repository.fetchAppConfig()

            if (result.isSuccess) {
                val config = result.getOrThrow()
                _showStoreButton.value = config.storeButtonEnabled
                _storeUrl.value = config.storeUrl.orEmpty()
                _storeTitle.value = config.storeTitle.orEmpty()
                _storeIconUrl.value = config.storeIconUrl.orEmpty()
            }

            val cleanUrl = _storeUrl.value.trim()

            val finalUrl = when {
                cleanUrl.startsWith("http://", ignoreCase = true) -> cleanUrl
                cleanUrl.startsWith("https://", ignoreCase = true) -> cleanUrl
                cleanUrl.isNotBlank() -> "https://$cleanUrl"
                else -> "https://store.example"
            }

            navigateToUrl(finalUrl)
        }
    }

    fun checkForAppUpdate() {
        viewModelScope.launch {
            // All update state is cleared before the request, so a stale file or error from an
            // earlier check cannot be shown with the new result.
            _updateInfo.value = null
            _updateCheckDone.value = false
            _updateAvailable.value = false
            _updateError.value = null
            _updateDownloadedFile.value = null
            _updateDownloadProgress.value = 0f

            val result = repository.fetchAppVersion()

            if (result.isSuccess) {
                val version = result.getOrThrow()
                val currentVersionCode = BuildConfig.VERSION_CODE

                _updateInfo.value = version
                _updateCheckDone.value = true
                // Example: a server versionCode of 42 against a build of 41 marks an update; 41
                // against 41 does not.
                _updateAvailable.value = version.versionCode > currentVersionCode
            }

            if (result.isFailure) {
                _updateCheckDone.value = true
                _updateError.value = "بررسی نسخه ناموفق بود. اتصال اینترنت را بررسی کنید."
            }
        }
    }

    fun downloadAndInstallAppUpdate() {
        // Needs updateInfo from checkForAppUpdate; without it or its apkUrl the call returns
        // before changing any state.
        val apkUrl = _updateInfo.value?.apkUrl ?: return

        viewModelScope.launch {
            _updateError.value = null
            _updateDownloading.value = true
            _updateDownloadProgress.value = 0f

            // The when covers Success and Failure, so each download ends with either a file or an
            // error message before the downloading flag is cleared.
            when (
                val downloadResult = UpdateManager.downloadApk(
                    context = getApplication(),
                    apkUrl = apkUrl,
                    onProgress = { progress ->
                        _updateDownloadProgress.value = progress
                    }
                )
            ) {
                is UpdateDownloadResult.Success -> {
                    _updateDownloadedFile.value = downloadResult.file
                }

                is UpdateDownloadResult.Failure -> {
                    _updateError.value = downloadResult.message
                }
            }

            _updateDownloading.value = false
        }
    }

    fun installAppUpdate() {
        val file = _updateDownloadedFile.value ?: return
        // Hands the downloaded file to UpdateManager.installApk; it needs a finished download and
        // otherwise returns.
        UpdateManager.installApk(getApplication(), file)
    }

    fun fetchHomeData() {
        // Reset counters
        newsPage = 1
        podcastsPage = 1
        articlesPage = 1
        videosPage = 1

        // Reset pagination flags
        _hasMoreNews.value = true
        _hasMorePodcasts.value = true
        _hasMoreArticles.value = true
        _hasMoreVideos.value = true

        // Load cached data first
        _banners.value = repository.getCachedBanners()
        _news.value = repository.getCachedNews()
        _podcasts.value = repository.getCachedPodcasts()
        _articles.value = repository.getCachedArticles()
        _videos.value = repository.getCachedVideos()
        val cachedConfig = repository.getCachedAppConfig()
        _showStoreButton.value = cachedConfig.storeButtonEnabled
        _storeUrl.value = cachedConfig.storeUrl.orEmpty()
        _storeTitle.value = cachedConfig.storeTitle.orEmpty()
        _storeIconUrl.value = cachedConfig.storeIconUrl.orEmpty()

        // Fetch fresh data in background individually
        viewModelScope.launch {
            // All six requests start together and are awaited in a fixed order; each list is
            // replaced only when its own request succeeds, so a failure leaves its cached list in
            // place.
            val banners = async { fetchHomeBanners() }
            val news = async { fetchHomeNews() }
            val podcasts = async { FetchHomePodcasts(this@MainViewModel)() }
            val articles = async { fetchHomeArticles() }
            val videos = async { FetchHomeVideos(this@MainViewModel)() }
            val config = async { fetchHomeConfig() }

            banners.await().onSuccess { _banners.value = it }
            news.await().onSuccess { _news.value = it }
            podcasts.await().onSuccess { _podcasts.value = it }
            articles.await().onSuccess { _articles.value = it }
            videos.await().onSuccess { _videos.value = it }
            config.await().onSuccess {
                _showStoreButton.value = it.storeButtonEnabled
                _storeUrl.value = it.storeUrl.orEmpty()
                _storeTitle.value = it.storeTitle.orEmpty()
                _storeIconUrl.value = it.storeIconUrl.orEmpty()
            }
        }
    }

    fun ensureArticleLoaded(id: Int) {
        // If the article is already in our global state, we don't need to fetch it
        val existing = _articles.value.find { it.id == id }
        // A hit in the loaded list means no request at all.
        if (existing != null) return

        // If not, fetch it from the repository
        viewModelScope.launch {
            val result = repository.fetchArticle(id)
            result.onSuccess { article ->
                // Add it to the global list, replacing any copy with the same id
                val currentList = _articles.value
                // The fetched article is appended after removing any copy with the same id, so the
                // list never holds that id twice.
                _articles.value = currentList.filter { it.id != article.id } + article
            }
        }
    }

    fun login(username: String, pass: String) {
        _loginState.value = LoginState.Loading
        // The running products job is cancelled first because fetchProducts returns while a job is
        // active; otherwise the post-login fetch below would be skipped.
        productsJob?.cancel() // Stop any running products fetch
        viewModelScope.launch {
            val result = repository.login(username, pass)
            if (result.isSuccess) {
                // Setting the user switches the products flow to the new user's id; the push
                // token, products, home data and categories are then refreshed for that user.
                _currentUser.value = result.getOrNull()
                _loginState.value = LoginState.Success
                repository.syncPushToken()
                fetchProducts()
                fetchHomeData()
                fetchAllCategories()
            } else {
                _loginState.value =
                    LoginState.Error(result.exceptionOrNull()?.message ?: "خطای ورود")
            }
        }
    }

    fun sendOtp(phone: String) {
        _loginState.value = LoginState.Loading
        viewModelScope.launch {
            val result = repository.sendOtp(phone)
            if (result.isSuccess) {
                // OtpSent carries the phone so the code screen can pass it to verifyOtp.
                _loginState.value = LoginState.OtpSent(phone)
            } else {
                _loginState.value = LoginState.Error(
                    result.exceptionOrNull()?.message ?: "خطا در ارسال پیامک"
                )
            }
        }
    }

    fun verifyOtp(phone: String, otp: String) {
        _loginState.value = LoginState.Loading
        productsJob?.cancel()
        viewModelScope.launch {
            // Success follows the same steps as login, and productsJob is cancelled first for the
            // same reason.
            val result = repository.verifyOtp(phone, otp)
            if (result.isSuccess) {
                _currentUser.value = result.getOrNull()
                _loginState.value = LoginState.Success
                repository.syncPushToken()
                fetchProducts()
                fetchHomeData()
                fetchAllCategories()
            } else {
                _loginState.value = LoginState.Error(
                    result.exceptionOrNull()?.message ?: "کد وارد شده نامعتبر است."
                )
            }
        }
    }

    fun resetLoginState() { _loginState.value = LoginState.Idle }

    /**
     * Clearing the user sends the products flow to id -1, and cancelling the job stops a fetch
     * from continuing after logout.
     */
    fun logout() {
        repository.logout()
        productsJob?.cancel()
        _isProductsLoading.value = false
        _currentUser.value = null
        _loginState.value = LoginState.Idle
        _currentTracks.value = emptyList()
    }

    // ── Internet check ──
    private fun isOnline(): Boolean {
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        // No ConnectivityManager counts as online, while no active network or a network without
        // the internet capability counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    // ══════════════════════════════════════════════
    //  Push Notifications
    // ══════════════════════════════════════════════

    fun markAllNotificationsRead() {
        // The unread count flow comes from the repository, so the badge follows once the store is
        // updated.
        viewModelScope.launch { repository.markAllNotificationsRead() }
    }

    fun openStoredNotification(item: com.evleria.dreamcode.domain.model.StoredNotification) {
        // Marking read runs in the background while the detail is shown at once.
        viewModelScope.launch { repository.markNotificationRead(item.id) }
        // Stored buttons win; otherwise a single button is built from the link and button text,
        // and with neither the detail has no buttons.
        val payloadButtons = when {
            item.buttons.isNotEmpty() -> item.buttons
            !item.link.isNullOrBlank() ->
                listOf(
                    com.evleria.dreamcode.domain.model.NotificationButton(
                        text = item.buttonText,
                        link = item.link
                    )
                )
            else -> emptyList()
        }
        _notificationDetail.value = NotificationPayload(
            title = item.title,
            body = item.body,
            imageUrl = item.imageUrl,
            link = item.link,
            buttonText = item.buttonText,
            buttons = payloadButtons,
            receivedAt = item.receivedAt
        )
    }

    /** Opens / updates notification detail from FCM tap intent extras. */
    fun consumeIntentExtras(extras: Bundle?) {
        extras ?: return
        // Reading the keys is wrapped in try so a failure while listing them cannot stop the tap
        // from being handled; the joined keys are only logged.
        val keysJoined = try {
            extras.keySet()?.joinToString().orEmpty()
        } catch (_: Exception) {
            ""
        }
        Log.i("AudioShopRepo", "consumeIntentExtras keys: [$keysJoined]")

        (extras.getString("chat_product_id"))?.toIntOrNull()?.takeIf { it > 0 }?.let {
            _pendingChatProductId.value = it
            return
        }
        // Each field tries the notif_ key first and then the plain key; the link also accepts
        // action_url, and the button text falls back to a fixed Persian label.
        val title = extras.getString("notif_title")
            ?: extras.getString("title")
        val body = extras.getString("notif_body")
            ?: extras.getString("body")
            ?: ""
        val image = extras.getString("notif_image")
            ?: extras.getString("image")
        val link = extras.getString("notif_link")
            ?: extras.getString("link")
            ?: extras.getString("action_url")
        val btnText = extras.getString("notif_button")?.takeIf { it.isNotBlank() }
            ?: extras.getString("button_text")?.takeIf { it.isNotBlank() }
            ?: "مشاهده"

        // Buttons are read by NotificationButtonParser through the bundle's getString lookup.
        var buttons = NotificationButtonParser.fromMap(extras::getString)

        // With no title, body, link or buttons nothing is saved. A placeholder detail is shown
        // only when an FCM key is present, so an ordinary launch intent opens nothing.
        if (title.isNullOrBlank() && body.isBlank()) {
            if (link.isNullOrBlank() && buttons.isEmpty()) {
                if (extras.containsKey("google.message_id") ||
                    extras.containsKey("google.sent_time") ||
                    extras.containsKey("from")
                ) {
                    Log.w(
                        "AudioShopRepo",
                        "FCM tap without content keys — did you add Custom data in the console campaign?"
                    )
                    _notificationDetail.value = NotificationPayload(
                        title = "پیام جدید",
                        body = "",
                        buttonText = btnText
                    )
                }
                return
            }
        }

        // A link with no parsed buttons becomes one button, the same fallback
        // openStoredNotification uses.
        if (buttons.isEmpty() && !link.isNullOrBlank()) {
            buttons = listOf(NotificationButton(text = btnText, link = link))
        }

        val displayTitle = title?.takeIf { it.isNotBlank() } ?: "پیام جدید"
        // Prefers the app's own message id and falls back to the FCM one; the id is passed to
        // saveNotification with the rest.
        val msgId = extras.getString("notif_msg_id")
            ?: extras.getString("google.message_id")
        val buttonsJson = NotificationButtonParser.toJson(buttons)

        // The save runs in the background and its failure is only logged, so the detail below is
        // shown either way.
        viewModelScope.launch {
            try {
                repository.saveNotification(
                    title = displayTitle,
                    body = body,
                    imageUrl = image?.takeIf { it.isNotBlank() },
                    link = link?.takeIf { it.isNotBlank() },
                    buttonText = btnText,
                    buttonsJson = buttonsJson,
                    messageId = msgId
                )
            } catch (e: Exception) {
                Log.e("AudioShopRepo", "tap-save notification failed: ${e.message}")
            }
        }

        _notificationDetail.value = NotificationPayload(
            title = displayTitle,
            body = body,
            imageUrl = image?.takeIf { it.isNotBlank() },
            link = link?.takeIf { it.isNotBlank() },
            buttonText = btnText,
            buttons = buttons
        )
    }

    // ══════════════════════════════════════════════
    //  Pending Chat (deep link from push)
    // ══════════════════════════════════════════════

    fun consumePendingChatProduct() {
        // Called after the chat screen has been opened, so the same product is not opened again
        // from this flow.
        _pendingChatProductId.value = null
    }

    fun setActiveChatProductId(productId: Int?) {
        _activeChatProductId.value = productId
    }

    // ══════════════════════════════════════════════
    //  Products State
    // ══════════════════════════════════════════════

    fun clearProductsError() { _productsError.value = null }

    private fun toPersianError(e: Throwable): String {
        // A server message is taken from the "message" field of an HTTP error body in JSON; a body
        // that is not JSON or has a blank field is ignored.
        val body = (e as? HttpException)?.response()?.errorBody()?.string()
        val serverMsg = body?.let {
            runCatching { JSONObject(it).optString("message") }.getOrNull()?.takeIf { s -> s.isNotBlank() }
        }
        val raw = serverMsg ?: e.message ?: ""
        val lower = raw.lowercase()
        // Matching is on the lowercased text, so "SocketTimeoutException" matches "sockettimeout".
        val isNet = listOf(
            "unable to resolve host", "failed to connect", "network is unreachable",
            "sockettimeout", "timeout", "connectexception", "unknownhost",
            "no address associated", "connection refused", "cleartext", "broken pipe"
        ).any { it in lower }
        // Without a server message, map network and common failures to clear Persian messages
        if (serverMsg == null) {
            if (isNet) return "لطفا اینترنت خود را بررسی کنید و از خاموش بودن VPN خود اطمینان حاصل کنید"
            // Checked in order on the raw text: "HTTP 401 Unauthorized" maps to the session
            // message, 503 and 404 have their own, other text is returned as is, and empty text
            // gets a generic message.
            when {
                raw.contains("401") -> return "نشست شما منقضی شده؛ لطفاً دوباره وارد شوید"
                raw.contains("503") -> return "سرور موقتاً در دسترس نیست؛ کمی بعد تلاش کنید"
                raw.contains("404") -> return "سرویس دوره‌ها یافت نشد"
                raw.isNotBlank() -> return raw
                else -> return "خطا در بروزرسانی دوره‌ها"
            }
        }
        return serverMsg
    }

    fun fetchProducts() {
        // Products belong to a user, so with no saved user no request is made and no error is set.
        if (repository.getSavedUser() == null) return
        // Skip if a load is already in flight
        val activeJob = productsJob
        // A call while a fetch is active is dropped rather than queued.
        if (activeJob != null && activeJob.isActive) return
        if (!isOnline()) { _productsError.value = "اتصال اینترنت برقرار نیست"; return }
        _productsError.value = null
        _isProductsLoading.value = true
        productsJob = viewModelScope.launch {
            try {
                // Fetched products reach the screen through the repository's offline products
                // flow; this call only reports failure.
                repository.fetchProducts().onFailure { e -> _productsError.value = toPersianError(e) }
            } finally { _isProductsLoading.value = false }
        }
    }

    fun fetchAllProducts() {
        // Skip if a reload is already in flight
        val activeAll = allProductsJob
        // Like fetchProducts, a reload already in flight makes later calls return, and offline
        // sets an error without a request.
        if (activeAll != null && activeAll.isActive) return
        if (!isOnline()) { _allProductsError.value = "اتصال اینترنت برقرار نیست"; return }
        _allProductsError.value = null
        _isAllProductsLoading.value = true
        allProductsJob = viewModelScope.launch {
            try {
                val result = repository.fetchAllProducts()
                result.onSuccess { _allProducts.value = it }
                result.onFailure { e ->
                    _allProductsError.value = toPersianError(e)
                }
            } finally {
                _isAllProductsLoading.value = false
            }
        }
    }

    fun clearAllProductsError() {
        _allProductsError.value = null
    }

    fun fetchPaymentGateways(productId: Int) {
        if (!isOnline()) { _paymentError.value = "اتصال اینترنت برقرار نیست"; return }
        _paymentError.value = null
        _isPaymentLoading.value = true
        viewModelScope.launch {
            try {
                // These share _isPaymentLoading with startCheckout, which refuses to start while
                // gateways are loading.
                val result = repository.getPaymentGateways(productId)
                result.onSuccess { _paymentGateways.value = it }
                result.onFailure { e -> _paymentError.value = toPersianError(e) }
            } finally {
                _isPaymentLoading.value = false
            }
        }
    }

    fun startCheckout(productId: Int, gatewayId: String, couponCode: String) {
        // A checkout already in flight makes the call return; offline also sets the error so the
        // screen can explain why nothing happened.
        if (_isPaymentLoading.value || !isOnline()) {
            if (!isOnline()) {
                _paymentError.value = "اتصال اینترنت برقرار نیست"
            }
            return
        }
        
        _paymentError.value = null
        _isPaymentLoading.value = true
        viewModelScope.launch {
            try {
                val result = repository.createCheckout(
                    productId = productId,
                    gatewayId = gatewayId,
                    couponCode = couponCode.trim()
                )
                result.fold(
                    onSuccess = { response ->
                        if (response.paymentRequired) {
                            // openInBrowser is true only for the two SnappPay gateway ids,
                            // compared without case.
                            _paymentRedirect.value = PaymentRedirect(
                                url = response.redirectUrl,
                                openInBrowser = gatewayId.equals("WC_Gateway_SnappPay", ignoreCase = true) ||
                                    gatewayId.equals("snapppay", ignoreCase = true)
                            )
                        } else {
                            // No payment needed: the free-purchase flag is raised and products are
                            // refetched to show the new course.
                            _freePurchaseCompleted.value = true
                            fetchProducts()
                        }
                    },
                    onFailure = {
                        _paymentError.value = toPersianError(it)
                    }
                )
            } finally {
                _isPaymentLoading.value = false
            }
        }
    }

    fun consumePaymentRedirect() {
        _paymentRedirect.value = null
    }

    fun consumeFreePurchaseCompleted() {
        _freePurchaseCompleted.value = false
    }

    fun clearPaymentError() {
        _paymentError.value = null
    }

    // ─── پیش‌نمایش فاکتور (کوپن) ──────────────────────────────────────────────
    fun previewCheckout(productId: Int, couponCode: String) {
        // Same guard as startCheckout, but with its own loading flag and coupon error.
        if (_isCheckoutPreviewLoading.value || !isOnline()) {
            if (!isOnline()) {
                _couponError.value = "اتصال اینترنت برقرار نیست"
            }
            return
        }
        _couponError.value = null
        _isCheckoutPreviewLoading.value = true
        viewModelScope.launch {
            try {
                val result = repository.getCheckoutPreview(
                    productId = productId,
                    couponCode = couponCode.trim()
                )
                result.fold(
                    onSuccess = { _checkoutPreview.value = it },
                    onFailure = { _couponError.value = toPersianError(it) }
                )
            } finally {
                _isCheckoutPreviewLoading.value = false
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // فایل‌های صوتی
    // ═══════════════════════════════════════════════════════════════════════════

    fun loadTracks(productId: Int) {
        _isTracksLoading.value = true
        // Cancelling the previous job also cancels its child collector, so only one product's
        // tracks write to _currentTracks at a time.
        trackJob?.cancel()
        // The outer job runs the network fetch while the inner launch runs OfflineTracksLoader for
        // this product; cancelling trackJob cancels both.
        trackJob = viewModelScope.launch {
            launch {
                OfflineTracksLoader(this@MainViewModel, productId)()
            }
            repository.fetchAudioTracks(productId)
            // The loading flag clears when the network fetch returns, while the inner loader
            // coroutine keeps running until the job is cancelled.
            _isTracksLoading.value = false
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // مشاوره / چت
    // ═══════════════════════════════════════════════════════════════════════════

    fun loadConsultations() {
        viewModelScope.launch {
            _consultationsLoading.value = true
            // A failure is shown only when no consultations are listed yet; an already shown list
            // stays without an error.
            repository.getConsultations().fold(
                onSuccess = { _consultations.value = it; _consultationsError.value = null },
                onFailure = { if (_consultations.value.isEmpty()) _consultationsError.value = it.message }
            )
            _consultationsLoading.value = false
        }
    }

    // Refresh that ignores errors, leaving the currently cached list visible.
    private fun refreshConsultationsSilently() {
        viewModelScope.launch {
            repository.getConsultations().onSuccess { _consultations.value = it }
        }
    }

    /**
     * Checkout redirect target, with openInBrowser telling the screen to open it outside the app.
     */
    data class PaymentRedirect(
        val url: String,
        val openInBrowser: Boolean,
    )

    fun openChat(productId: Int) {
        viewModelScope.launch {
            _chatLoading.value = true
            _chatError.value = null
            // The full chat is loaded once; pollChat later asks only for messages after the last
            // id.
            val res = repository.getChat(productId)
            res.onSuccess { payload ->
                _chatProduct.value = payload.product
                _chatMessages.value = payload.messages
                _chatActive.value = payload.active
                _chatRemainingDays.value = payload.remainingDays
            }
            res.onFailure { _chatError.value = it.message }
            _chatLoading.value = false
            // The chat is marked read even when loading failed, and the silent refresh then
            // updates the per-product unread counts that totalConsultationUnread sums.
            repository.markChatRead(productId)
            refreshConsultationsSilently()
        }
    }

    /** Incremental poll: only fetches new messages since last seen id. */
    suspend fun pollChat(productId: Int) {
        // The last loaded message id is the cursor; an empty list gives 0, which asks for the
        // whole chat.
        val after = _chatMessages.value.lastOrNull()?.id ?: 0L
        val res = repository.getChat(productId, afterId = after)
        res.onSuccess { payload ->
            if (payload.product.id != productId) return@onSuccess
            _chatProduct.value = payload.product
            _chatActive.value = payload.active
            _chatRemainingDays.value = payload.remainingDays
            // Example: with messages up to id 40, a poll returning 41 and 42 appends both,
            // skipping any id already present; with the cursor at 0 the reply replaces the list.
            if (after > 0L && payload.messages.isNotEmpty()) {
                val current = _chatMessages.value.toMutableList()
                for (m in payload.messages) {
                    if (current.none { it.id == m.id }) current.add(m)
                }
                _chatMessages.value = current
            } else if (after == 0L) {
                _chatMessages.value = payload.messages
            }
        }
    }

    fun sendChatText(productId: Int, content: String) {
        // Text is trimmed before sending, and blank input sends nothing.
        val text = content.trim()
        if (text.isEmpty()) return
        viewModelScope.launch {
            _chatSending.value = true
            _chatError.value = null
            repository.sendChatText(productId, text)
                .onSuccess { msg ->
                    _chatMessages.value = _chatMessages.value + msg
                }
                .onFailure { _chatError.value = it.message }
            _chatSending.value = false
        }
    }

    /**
     * Unlike sendChatText, the caption is sent untrimmed and an empty caption is allowed; the type
     * string and file are passed to the repository as given.
     */
    fun sendChatMedia(productId: Int, type: String, file: File, content: String) {
        viewModelScope.launch {
            _chatSending.value = true
            _chatError.value = null
            repository.sendChatMedia(productId, type, file, content)
                .onSuccess { msg ->
                    _chatMessages.value = _chatMessages.value + msg
                }
                .onFailure { _chatError.value = it.message }
            _chatSending.value = false
        }
    }

    fun markChatRead(productId: Int) {
        // Marks the chat read, then reloads consultations silently so the unread totals drop
        // without an error showing.
        viewModelScope.launch {
            repository.markChatRead(productId)
            refreshConsultationsSilently()
        }
    }
}

/**
 * Login screen states: the screen shows Loading while a request runs, OtpSent carries the identity
 * given to sendOtp, and Error carries the message to show.
 */
sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    data class OtpSent(val identity: String) : LoginState()
    data class Error(val message: String) : LoginState()
}
