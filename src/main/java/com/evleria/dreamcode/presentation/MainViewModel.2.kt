package com.evleria.dreamcode.presentation

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evleria.dreamcode.data.remote.CheckoutPreviewResponse
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Banner
import com.evleria.dreamcode.domain.model.Consultation
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.User
import com.evleria.dreamcode.playback.AudioPlaybackService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AudioShopRepository(application)
    private val prefs = application.getSharedPreferences("AudioShopPrefs", Context.MODE_PRIVATE)

    // Playback State
    private val _currentTrackIndex = MutableStateFlow(-1)
    /**
     * -1 means no track is selected.
     */
    val currentTrackIndex: StateFlow<Int> = _currentTrackIndex
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    /**
     * Title, subtitle and image start from the values persisted in prefs, falling back to the
     * defaults when nothing is stored.
     */
    private val _lastPlayedTitle = MutableStateFlow(prefs.getString("lastTitle", "هیچ صوتی در حال پخش نیست") ?: "هیچ صوتی در حال پخش نیست")
    val lastPlayedTitle: StateFlow<String> = _lastPlayedTitle
    private val _lastPlayedSubtitle = MutableStateFlow(prefs.getString("lastSubtitle", "") ?: "")
    val lastPlayedSubtitle: StateFlow<String> = _lastPlayedSubtitle
    private val _lastPlayedImage = MutableStateFlow(prefs.getString("lastImage", "") ?: "")
    val lastPlayedImage: StateFlow<String> = _lastPlayedImage
    /**
     * -1 means no product or podcast has been played yet.
     */
    private val _lastPlayedProductId = MutableStateFlow(-1)
    val lastPlayedProductId: StateFlow<Int> = _lastPlayedProductId
    private val _lastPlayedPodcastId = MutableStateFlow(-1)
    val lastPlayedPodcastId: StateFlow<Int> = _lastPlayedPodcastId
    /**
     * Persisted scale factor where 1.0 is the default size.
     */
    private val _textScale = MutableStateFlow(prefs.getFloat("textScale", 1.0f))
    val textScale: StateFlow<Float> = _textScale
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration
    private val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed
    private val _sleepTimerMinutes = MutableStateFlow(0)
    val sleepTimerMinutes: StateFlow<Int> = _sleepTimerMinutes
    private val _showMiniPlayer = MutableStateFlow(false)
    val showMiniPlayer: StateFlow<Boolean> = _showMiniPlayer
    private val _downloadedTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val downloadedTracks: StateFlow<List<AudioTrack>> = _downloadedTracks
    /**
     * Keyed by podcast id.
     */
    private val _downloadedPodcasts = MutableStateFlow<Map<Int, String>>(emptyMap())
    val downloadedPodcasts: StateFlow<Map<Int, String>> = _downloadedPodcasts
    private val mediaUrlRegex = Regex("""https?://[^\s"'<>)]+\.(?:mp3|m4a|aac|wav|ogg|oga|opus|flac|mp4|m4v|webm|mov|mkv|m3u8|mpd)(?:\?[^\s"'<>)]*)?""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 captures the id after "/Video/Embed/" or "/embed/", which must be at least 8
     * letters, digits, '_' or '-'; "/embed/AbCd_123x" captures "AbCd_123x".
     */
    private val iraniHlsEmbedRegex = Regex("""(?:/Video/Embed/|/embed/)([A-Za-z0-9_-]{8,})""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 captures a double-quoted run of at least 300 base64 characters with up to two '='
     * padding characters, without the quotes.
     */
    private val iraniHlsB64Regex = Regex("\\\"([A-Za-z0-9+/]{300,}={0,2})\\\"")

    /**
     * Lazy, so the client is built only on first use.
     */
    private val iraniHlsClient: OkHttpClient by lazy {
        createIraniHlsClient()
    }

    private val _currentUser = MutableStateFlow(repository.getSavedUser())
    val currentUser: StateFlow<User?> = _currentUser
    /**
     * Eager sharing gives the phone a current value even before any collector appears.
     */
    val userPhone: StateFlow<String> = _currentUser
        .map { it?.phone ?: "" }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * The starting login state comes from whether a user is already saved.
     */
    private val _loginState = MutableStateFlow<LoginState>(if (repository.getSavedUser() != null) LoginState.Success else LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState
    private val _favorites = MutableStateFlow<List<FavoriteItem>>(emptyList())
    val favorites: StateFlow<List<FavoriteItem>> = _favorites
    /**
     * Products follow the logged-in phone. distinctUntilChanged skips re-subscribing when a new
     * User object carries the same phone, and flatMapLatest drops the previous phone's stream on a
     * switch. A blank or missing phone gives an empty list.
     */
    val products: StateFlow<List<Product>> = _currentUser
        .map { it?.phone.orEmpty() }
        .distinctUntilChanged()
        .flatMapLatest { phone ->
            if (phone.isBlank()) flowOf(emptyList()) else repository.getStoredProducts()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isProductsLoading = MutableStateFlow(false)
    val isProductsLoading: StateFlow<Boolean> = _isProductsLoading
    private val _allProducts = MutableStateFlow<List<Product>>(emptyList())
    val allProducts: StateFlow<List<Product>> = _allProducts
    private val _isAllProductsLoading = MutableStateFlow(false)
    val isAllProductsLoading: StateFlow<Boolean> = _isAllProductsLoading
    private val _productsTab = MutableStateFlow(0)
    val productsTab: StateFlow<Int> = _productsTab
    private val _paymentGateways = MutableStateFlow<List<PaymentGateway>>(emptyList())
    val paymentGateways: StateFlow<List<PaymentGateway>> = _paymentGateways
    private val _isPaymentLoading = MutableStateFlow(false)
    val isPaymentLoading: StateFlow<Boolean> = _isPaymentLoading
    private val _paymentError = MutableStateFlow<String?>(null)
    val paymentError: StateFlow<String?> = _paymentError

    private val _paymentRedirect = MutableStateFlow<PaymentRedirect?>(null)
    val paymentRedirect: StateFlow<PaymentRedirect?> = _paymentRedirect
    private val _freePurchaseCompleted = MutableStateFlow(false)
    val freePurchaseCompleted: StateFlow<Boolean> = _freePurchaseCompleted
    private val _checkoutPreview = MutableStateFlow<CheckoutPreviewResponse?>(null)
    val checkoutPreview: StateFlow<CheckoutPreviewResponse?> = _checkoutPreview
    private val _isCheckoutPreviewLoading = MutableStateFlow(false)
    val isCheckoutPreviewLoading: StateFlow<Boolean> = _isCheckoutPreviewLoading
    private val _couponError = MutableStateFlow<String?>(null)
    val couponError: StateFlow<String?> = _couponError

    private val _currentTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val currentTracks: StateFlow<List<AudioTrack>> = _currentTracks
    private val _isTracksLoading = MutableStateFlow(false)
    val isTracksLoading: StateFlow<Boolean> = _isTracksLoading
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
     * Assigned in init, like the other state declared without an initializer.
     */
    val updateError: StateFlow<String?>

    /**
     * Initializers and init run in text order, so every flow must be assigned here before the
     * calls below start loading into them.
     */
    init {
        _showStoreButton = MutableStateFlow(false)
        showStoreButton = _showStoreButton
        _storeUrl = MutableStateFlow(null)
        storeUrl = _storeUrl
        _storeTitle = MutableStateFlow(null)
        storeTitle = _storeTitle
        _storeIconUrl = MutableStateFlow(null)
        storeIconUrl = _storeIconUrl
        _updateInfo = MutableStateFlow(null)
        updateInfo = _updateInfo
        _updateCheckDone = MutableStateFlow(false)
        updateCheckDone = _updateCheckDone
        _updateAvailable = MutableStateFlow(false)
        updateAvailable = _updateAvailable
        _videos = MutableStateFlow(emptyList())
        videos = _videos
        _videoCategories = MutableStateFlow(emptyList())
        videoCategories = _videoCategories
        _podcastCategories = MutableStateFlow(emptyList())
        podcastCategories = _podcastCategories
        _newsCategories = MutableStateFlow(emptyList())
        newsCategories = _newsCategories
        _articleCategories = MutableStateFlow(emptyList())
        articleCategories = _articleCategories
        _productCategories = MutableStateFlow(emptyList())
        productCategories = _productCategories
        _isLoadingMoreNews = MutableStateFlow(false)
        isLoadingMoreNews = _isLoadingMoreNews
        _hasMoreNews = MutableStateFlow(true)
        hasMoreNews = _hasMoreNews
        _isLoadingMorePodcasts = MutableStateFlow(false)
        isLoadingMorePodcasts = _isLoadingMorePodcasts
        _hasMorePodcasts = MutableStateFlow(true)
        hasMorePodcasts = _hasMorePodcasts
        _isLoadingMoreArticles = MutableStateFlow(false)
        isLoadingMoreArticles = _isLoadingMoreArticles
        _hasMoreArticles = MutableStateFlow(true)
        hasMoreArticles = _hasMoreArticles
        _isLoadingMoreVideos = MutableStateFlow(false)
        isLoadingMoreVideos = _isLoadingMoreVideos
        _hasMoreVideos = MutableStateFlow(true)
        hasMoreVideos = _hasMoreVideos
        _updateDownloadProgress = MutableStateFlow(0f)
        updateDownloadProgress = _updateDownloadProgress
        _updateDownloading = MutableStateFlow(false)
        updateDownloading = _updateDownloading
        _updateError = MutableStateFlow(null)
        updateError = _updateError
        _updateDownloadedFile = MutableStateFlow(null)
        updateDownloadedFile = _updateDownloadedFile
        _productsError = MutableStateFlow(null)
        productsError = _productsError
        _notificationDetail = MutableStateFlow(null)
        notificationDetail = _notificationDetail
        _pendingChatProductId = MutableStateFlow(null)
        pendingChatProductId = _pendingChatProductId.asStateFlow()
        _activeChatProductId = MutableStateFlow(null)
        activeChatProductId = _activeChatProductId.asStateFlow()
        // Notifications and the unread count stay active for 5 seconds after the last subscriber
        // leaves, so brief UI re-subscriptions reuse the same upstream.
        notifications = repository.getStoredNotifications()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        unreadNotificationCount = repository.getUnreadNotificationCount()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
        _allProductsError = MutableStateFlow(null)
        allProductsError = _allProductsError

        loadFavorites()
        loadDownloadedPodcasts()
        fetchAllCategories()
        repository.syncPushToken()
        // Products are fetched only when a user is saved.
        if (repository.getSavedUser() != null) {
            fetchProducts()
        }

        // Keeps the downloaded list current for the whole ViewModel lifetime.
        viewModelScope.launch {
            repository.getDownloadedTracks().collect { downloaded ->
                _downloadedTracks.value = downloaded
                // Elvis binds tighter than '>', so a missing controller counts as zero items.
                // Downloads are applied to the player only when a queue is loaded, and this also
                // covers the time before the controller connects.
                if (mediaController?.mediaItemCount ?: 0 > 0) {
                    applyOfflineTracks(downloaded)
                }
            }
        }

        // Initialize MediaController
        val sessionToken = SessionToken(application, ComponentName(application, AudioPlaybackService::class.java))
        // Connects asynchronously to the AudioPlaybackService session. mediaController stays null
        // until the listener below runs.
        val controllerFuture = MediaController.Builder(application, sessionToken).buildAsync()
        // The listener runs on the main thread after the future completes, so get() does not block
        // there.
        controllerFuture.addListener({
            mediaController = controllerFuture.get().apply {
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        _isPlaying.value = isPlaying
                        if (isPlaying) {
                            // Progress updates start only when playback begins.
                            startProgressUpdate()
                        }
                    }
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        // Read from the controller, which already points at the new item here.
                        val index = currentMediaItemIndex
                        _currentTrackIndex.value = index
                        _lastPlayedTitle.value = mediaItem?.mediaMetadata?.title?.toString() ?: "نامشخص"
                        _lastPlayedSubtitle.value = mediaItem?.mediaMetadata?.artist?.toString() ?: ""
                        _lastPlayedImage.value = mediaItem?.mediaMetadata?.artworkUri?.toString() ?: ""
                        // The media id is treated as a podcast id. Non-numeric or missing ids give
                        // -1.
                        _lastPlayedPodcastId.value = mediaItem?.mediaId?.toIntOrNull() ?: -1
                        // Metadata duration may be absent, which gives 0 here. The timeline and
                        // ready or buffering callbacks refresh it from the player.
                        _duration.value = mediaItem?.mediaMetadata?.durationMs ?: 0L
                    }
                    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                        updateDuration()
                    }
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // The player knows the real duration only once media is loaded, so only
                        // these states refresh it.
                        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                            updateDuration()
                        }
                    }
                })
            }
        }, ContextCompat.getMainExecutor(application))

        // Consultations state
        _consultations = MutableStateFlow(emptyList<Consultation>())
        consultations = _consultations.asStateFlow()
        _consultationsLoading = MutableStateFlow(false)
        consultationsLoading = _consultationsLoading.asStateFlow()
        _consultationsError = MutableStateFlow<String?>(null)
        consultationsError = _consultationsError.asStateFlow()
        // Sum of unread counts over all consultations. An empty list gives 0, and eager sharing
        // keeps the value current without subscribers.
        totalConsultationUnread = _consultations
            .map { it.sumOf { c -> c.unreadCount } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

        // Chat state
        _chatProduct = MutableStateFlow<Product?>(null)
        chatProduct = _chatProduct.asStateFlow()
        _chatMessages = MutableStateFlow(emptyList())
        chatMessages = _chatMessages.asStateFlow()
        _chatActive = MutableStateFlow(false)
        chatActive = _chatActive.asStateFlow()
        _chatRemainingDays = MutableStateFlow(0)
        chatRemainingDays = _chatRemainingDays.asStateFlow()
        _chatLoading = MutableStateFlow(false)
        chatLoading = _chatLoading.asStateFlow()
        _chatSending = MutableStateFlow(false)
        chatSending = _chatSending.asStateFlow()
        _chatError = MutableStateFlow<String?>(null)
        chatError = _chatError.asStateFlow()
    }
}
