package com.evleria.dreamcode.presentation

import android.app.Application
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
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.User
import com.evleria.dreamcode.domain.model.Video
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Accessing these lateinit fields before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: AudioShopRepository
    private lateinit var prefs: SharedPreferences
    private var mediaController: MediaController? = null

    // State Flows
    lateinit var currentUser: StateFlow<User>
        private set
    lateinit var userPhone: StateFlow<String>
        private set
    lateinit var loginState: StateFlow<LoginState>
        private set
    lateinit var favorites: StateFlow<List<FavoriteItem>>
        private set
    /**
     * This is the writable source behind favorites. All changes go through toggleFavorite or
     * loadFavorites.
     */
    private lateinit var _favorites: MutableStateFlow<List<FavoriteItem>>
    lateinit var products: StateFlow<List<Product>>
        private set
    lateinit var isProductsLoading: StateFlow<Boolean>
        private set
        
    lateinit var allProducts: StateFlow<List<Product>>
        private set
    lateinit var isAllProductsLoading: StateFlow<Boolean>
        private set
    private lateinit var _productsTab: MutableStateFlow<Int>
    lateinit var productsTab: StateFlow<Int>
        private set

    lateinit var paymentGateways: StateFlow<List<PaymentGateway>>
        private set
    lateinit var isPaymentLoading: StateFlow<Boolean>
        private set

    lateinit var paymentError: StateFlow<String?>
        private set
    lateinit var paymentRedirect: StateFlow<PaymentRedirect?>
        private set
    lateinit var freePurchaseCompleted: StateFlow<Boolean>
        private set
    lateinit var checkoutPreview: StateFlow<CheckoutPreviewResponse?>
        private set
    lateinit var isCheckoutPreviewLoading: StateFlow<Boolean>
        private set
    lateinit var couponError: StateFlow<String?>
        private set

    lateinit var currentTracks: StateFlow<List<AudioTrack>>
        private set
    lateinit var isTracksLoading: StateFlow<Boolean>
        private set
    lateinit var activeDownloads: StateFlow<Map<String, DownloadInfo>>
        private set

    // Home / News / Podcasts / Articles
    lateinit var news: StateFlow<List<News>>
        private set
        
    lateinit var podcasts: StateFlow<List<Podcast>>
        private set
        
    lateinit var articles: StateFlow<List<Article>>
        private set
        
    lateinit var banners: StateFlow<List<Banner>>
        private set
        
    lateinit var showStoreButton: StateFlow<Boolean>
        private set
        
    lateinit var storeUrl: StateFlow<String>
        private set
        
    lateinit var storeTitle: StateFlow<String>
        private set

    lateinit var storeIconUrl: StateFlow<String>
        private set
        
    // Update System
    lateinit var updateInfo: StateFlow<AppVersionInfo?>
        private set
    lateinit var updateCheckDone: StateFlow<Boolean>
        private set
    lateinit var updateAvailable: StateFlow<Boolean>
        private set

    // Videos
    lateinit var videos: StateFlow<List<Video>>
        private set
        
    // Categories
    lateinit var videoCategories: StateFlow<List<Category>>
        private set
        
    private lateinit var _videoCategories: MutableStateFlow<List<Category>>

    lateinit var podcastCategories: StateFlow<List<Category>>
        private set
    private lateinit var _podcastCategories: MutableStateFlow<List<Category>>
    
    lateinit var newsCategories: StateFlow<List<Category>>
        private set
    private lateinit var _newsCategories: MutableStateFlow<List<Category>>
    
    lateinit var articleCategories: StateFlow<List<Category>>
        private set
    private lateinit var _articleCategories: MutableStateFlow<List<Category>>

    lateinit var productCategories: StateFlow<List<Category>>
        private set
    private lateinit var _productCategories: MutableStateFlow<List<Category>>

    // Pagination States
    private var currentNewsCategory: Int? = null
    lateinit var isLoadingMoreNews: StateFlow<Boolean>
        private set
    lateinit var hasMoreNews: StateFlow<Boolean>
        private set
    lateinit var isLoadingMorePodcasts: StateFlow<Boolean>
        private set
    lateinit var hasMorePodcasts: StateFlow<Boolean>
        private set
    lateinit var isLoadingMoreArticles: StateFlow<Boolean>
        private set
    lateinit var hasMoreArticles: StateFlow<Boolean>
        private set
    lateinit var isLoadingMoreVideos: StateFlow<Boolean>
        private set
    lateinit var hasMoreVideos: StateFlow<Boolean>
        private set

    /**
     * Runs the five fetches one after another in a single coroutine. A failed fetch leaves that
     * list at its previous value and does not stop the later fetches.
     */
    private fun fetchAllCategories() {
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
        // The controller stays null until one is assigned, so release runs only when a controller
        // exists.
        mediaController?.release()
    }


    fun loadFavorites() {
        // A missing key decodes as "[]", giving an empty list. If the stored JSON fails to decode,
        // the current favorites stay unchanged.
        val json = prefs.getString("favorites", null) ?: "[]"
        try {
            val list = Json.decodeFromString(ListSerializer(FavoriteItem.serializer()), json)
            _favorites.value = list
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Matches on the prefixed id only, so a stored item whose other fields differ is still
     * removed. The new list is published to the flow before it is written to prefs; apply() writes
     * asynchronously.
     */
    fun toggleFavorite(item: FavoriteItem) {
        val currentList = _favorites.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == item.id }
        if (index != -1) {
            currentList.removeAt(index)
        } else {
            currentList.add(item)
        }
        _favorites.value = currentList
        val json = Json.encodeToString(ListSerializer(FavoriteItem.serializer()), currentList)
        prefs.edit().putString("favorites", json).apply()
    }

    /**
     * Expects the prefixed form, for example "podcast_12", not the bare model id.
     */
    fun isFavorite(id: String): Boolean {
        return _favorites.value.any { it.id == id }
    }
    
    fun toggleFavoriteProduct(product: Product) {
        // The type prefix keeps ids distinct across kinds: product 5 becomes "product_5" and news
        // 5 becomes "news_5", so toggling one never removes the other.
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
        // A StateFlow also skips emitting a value equal to its current one, so the check only
        // avoids a redundant assignment.
        if (_productsTab.value != tab) {
            _productsTab.value = tab
        }
    }
}
