package com.evleria.dreamcode.presentation

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import com.evleria.dreamcode.data.remote.CheckoutPreviewResponse
import com.evleria.dreamcode.data.repository.AudioShopRepository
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
import com.evleria.dreamcode.domain.model.NotificationPayload
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.StoredNotification
import com.evleria.dreamcode.domain.model.User
import com.evleria.dreamcode.domain.model.Video
import java.io.File
import kotlin.text.Regex
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient

/**
 * Screen state for the whole app, kept as StateFlows. Each private mutable flow is exposed through
 * a read-only StateFlow, so only this class can write to it.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AudioShopRepository()
    /**
     * The same private preferences file holds the text scale read below. Anything stored here
     * survives process death, unlike the in-memory flows.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    private val _currentTrackIndex = MutableStateFlow(0)
    val currentTrackIndex: StateFlow<Int> = _currentTrackIndex
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    private val _lastPlayedTitle = MutableStateFlow("")
    val lastPlayedTitle: StateFlow<String> = _lastPlayedTitle
    private val _lastPlayedSubtitle = MutableStateFlow("")
    val lastPlayedSubtitle: StateFlow<String> = _lastPlayedSubtitle
    private val _lastPlayedImage = MutableStateFlow("")
    val lastPlayedImage: StateFlow<String> = _lastPlayedImage
    /**
     * The value -1 is the starting value for both last-played ids, before any product or podcast
     * has been played.
     */
    private val _lastPlayedProductId = MutableStateFlow(-1)
    val lastPlayedProductId: StateFlow<Int> = _lastPlayedProductId
    private val _lastPlayedPodcastId = MutableStateFlow(-1)
    val lastPlayedPodcastId: StateFlow<Int> = _lastPlayedPodcastId

    /**
     * Read synchronously during construction. If the "text_scale" key is absent, the scale
     * defaults to 1.0.
     */
    private val _textScale = MutableStateFlow(prefs.getFloat("text_scale", 1.0f))
    val textScale: StateFlow<Float> = _textScale

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration
    /**
     * Playback starts at normal speed, 1.0.
     */
    private val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed

    /**
     * Starts at 0, and no sleepTimerJob is created at construction.
     */
    private val _sleepTimerMinutes = MutableStateFlow(0)
    val sleepTimerMinutes: StateFlow<Int> = _sleepTimerMinutes

    private val _showMiniPlayer = MutableStateFlow(false)
    val showMiniPlayer: StateFlow<Boolean> = _showMiniPlayer

    private val _downloadedTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val downloadedTracks: StateFlow<List<AudioTrack>> = _downloadedTracks
    /**
     * Keyed by podcast Int id. It is a Map, so each id holds at most one entry.
     */
    private val _downloadedPodcasts = MutableStateFlow<Map<Int, String>>(emptyMap())
    val downloadedPodcasts: StateFlow<Map<Int, String>> = _downloadedPodcasts

    // Patterns for extracting media links; assigned in the init block.
    private val mediaUrlRegex: Regex
    private val iraniHlsEmbedRegex: Regex
    private val iraniHlsB64Regex: Regex
    /**
     * Lazy, so the client is built only on first use and that one instance is reused afterwards.
     */
    private val iraniHlsClient by lazy { OkHttpClient() }

    /**
     * Filled by restoreUser() during construction. It must stay declared before userPhone, because
     * property initializers run in declaration order and userPhone reads _currentUser.value.
     */
    private val _currentUser = MutableStateFlow(restoreUser())
    val currentUser: StateFlow<User?> = _currentUser
    /**
     * Uses the phone, falling back to the email, and is null when there is no user or both are
     * null. The initial value uses the same rule, so the value is correct before anything
     * collects. With WhileSubscribed(5000), the upstream map stays active for 5 s after the last
     * collector leaves.
     */
    val userPhone: StateFlow<String?> = currentUser.map { it?.phone ?: it?.email }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), _currentUser.value?.phone ?: _currentUser.value?.email)

    private val _loginState = MutableStateFlow(LoginState())
    val loginState: StateFlow<LoginState> = _loginState

    private val _favorites = MutableStateFlow<List<FavoriteItem>>(emptyList())
    val favorites: StateFlow<List<FavoriteItem>> = _favorites

    /**
     * This is the repository's own flow, not a copy. Only the loading flag below is owned here.
     */
    val products: StateFlow<List<Product>> = repository.products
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
    private val _paymentError = MutableStateFlow("")
    val paymentError: StateFlow<String> = _paymentError
    private val _paymentRedirect = MutableStateFlow<PaymentRedirect?>(null)
    val paymentRedirect: StateFlow<PaymentRedirect?> = _paymentRedirect
    private val _freePurchaseCompleted = MutableStateFlow(false)
    val freePurchaseCompleted: StateFlow<Boolean> = _freePurchaseCompleted

    private val _checkoutPreview = MutableStateFlow<CheckoutPreviewResponse?>(null)
    val checkoutPreview: StateFlow<CheckoutPreviewResponse?> = _checkoutPreview
    private val _isCheckoutPreviewLoading = MutableStateFlow(false)
    val isCheckoutPreviewLoading: StateFlow<Boolean> = _isCheckoutPreviewLoading
    private val _couponError = MutableStateFlow("")
    val couponError: StateFlow<String> = _couponError

    private val _currentTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val currentTracks: StateFlow<List<AudioTrack>> = _currentTracks
    private val _isTracksLoading = MutableStateFlow(false)
    val isTracksLoading: StateFlow<Boolean> = _isTracksLoading

    /**
     * Keyed by String. Each key maps to one DownloadInfo, so a second download under the same key
     * replaces the first entry.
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
    private val _showStoreButton = MutableStateFlow(true)
    val showStoreButton: StateFlow<Boolean> = _showStoreButton
    private val _storeUrl = MutableStateFlow("https://shop.example/productcat/cat1/")
    val storeUrl: StateFlow<String> = _storeUrl
    private val _storeTitle = MutableStateFlow("فروشگاه")
    val storeTitle: StateFlow<String> = _storeTitle
    private val _storeIconUrl = MutableStateFlow("")
    /**
     * The backing flow is a non-null String, so this value is never null, even though the type
     * allows it. It starts as the empty string.
     */
    val storeIconUrl: StateFlow<String?> = _storeIconUrl
    private val _updateInfo = MutableStateFlow<AppVersionInfo?>(null)
    val updateInfo: StateFlow<AppVersionInfo?> = _updateInfo
    private val _updateCheckDone = MutableStateFlow(false)
    val updateCheckDone: StateFlow<Boolean> = _updateCheckDone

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
     * All four hasMore flags start true, so no feed counts as exhausted before its first load.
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

    private val _updateDownloadProgress = MutableStateFlow(0f)
    val updateDownloadProgress: StateFlow<Float> = _updateDownloadProgress
    private val _updateDownloading = MutableStateFlow(false)
    val updateDownloading: StateFlow<Boolean> = _updateDownloading
    private val _updateError = MutableStateFlow("")
    val updateError: StateFlow<String> = _updateError
    private val _updateDownloadedFile = MutableStateFlow<File?>(null)
    val updateDownloadedFile: StateFlow<File?> = _updateDownloadedFile

    private val _productsError = MutableStateFlow("")
    val productsError: StateFlow<String> = _productsError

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
     * This is the repository's flow, not a copy. The unread count below is derived from it.
     */
    val notifications: StateFlow<List<StoredNotification>> = repository.notifications

    /**
     * Counts entries whose isRead is false. It reads 0 until first collected and stays active for
     * 5 s after the last collector leaves.
     */
    val unreadNotificationCount: StateFlow<Int> = notifications.map { list -> list.count { !it.isRead } }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── ALL PRODUCTS STATE ───────────────────────────────────────────────────

    private val _allProductsError = MutableStateFlow("")
    val allProductsError: StateFlow<String> = _allProductsError

    // ── CONSULTATIONS STATE ───────────────────────────────────────────────────

    private val _consultations        = MutableStateFlow<List<Consultation>>(emptyList())
    val consultations: StateFlow<List<Consultation>> = _consultations
    private val _consultationsLoading = MutableStateFlow(false)
    val consultationsLoading: StateFlow<Boolean> = _consultationsLoading
    private val _consultationsError   = MutableStateFlow("")
    val consultationsError: StateFlow<String> = _consultationsError
    /** Total unread admin messages across all product chats. */
    val totalConsultationUnread: StateFlow<Int> = _consultations
        .map { list -> list.sumOf { it.unreadAdminMessages } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── CHAT STATE ────────────────────────────────────────────────────────────

    private val _chatProduct        = MutableStateFlow<ChatProduct?>(null)
    val chatProduct: StateFlow<ChatProduct?> = _chatProduct

    private val _chatMessages       = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages

    private val _chatActive         = MutableStateFlow(false)
    val chatActive: StateFlow<Boolean> = _chatActive

    private val _chatRemainingDays  = MutableStateFlow(0)
    val chatRemainingDays: StateFlow<Int> = _chatRemainingDays

    private val _chatLoading        = MutableStateFlow(false)
    val chatLoading: StateFlow<Boolean> = _chatLoading

    private val _chatSending        = MutableStateFlow(false)
    val chatSending: StateFlow<Boolean> = _chatSending

    private val _chatError          = MutableStateFlow("")
    val chatError: StateFlow<String> = _chatError

    /**
     * There is one Job handle per feed or task. Each handle is null until that task has been
     * started.
     */
    private var allProductsJob: Job? = null
    private var articlesJob: Job? = null
    /**
     * Page counters start at 1, not 0.
     */
    private var articlesPage = 1
    /**
     * All category filters start as null.
     */
    private var currentArticleCategory: Int? = null
    private var currentNewsCategory: Int? = null
    private var currentPodcastCategory: Int? = null
    private var currentVideoCategory: Int? = null
    private var mediaController: MediaController? = null
    private var newsJob: Job? = null
    private var newsPage = 1
    private var podcastsJob: Job? = null
    private var podcastsPage = 1
    private var productsJob: Job? = null
    private var sleepTimerJob: Job? = null
    private var trackJob: Job? = null
    private var videosJob: Job? = null
    private var videosPage = 1

}
/**
 * Defaults are Idle status, an empty message and empty otpPhone, with token, user and otpCode all
 * null.
 */
data class LoginState(val status: LoginStatus = LoginStatus.Idle, val message: String = "", val token: String? = null, val user: User? = null, val otpPhone: String = "", val otpCode: String? = null)

/**
 * The default is progress 0, not downloading and no error. An error is held as a nullable String
 * rather than an empty one.
 */
data class DownloadInfo(val progress: Float = 0f, val isDownloading: Boolean = false, val error: String? = null)
