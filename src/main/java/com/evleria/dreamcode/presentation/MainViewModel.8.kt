package com.evleria.dreamcode.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.Banner
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.User
import com.evleria.dreamcode.domain.model.Video
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application, internal val repository: AudioShopRepository) :
    AndroidViewModel(application) {

    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * Starts as Loading, the same state each login attempt resets to.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Loading)
    private val _news = MutableStateFlow<List<News>>(emptyList())
    private val _podcasts = MutableStateFlow<List<Podcast>>(emptyList())
    private val _articles = MutableStateFlow<List<Article>>(emptyList())
    private val _banners = MutableStateFlow<List<Banner>>(emptyList())

    private val _showStoreButton = MutableStateFlow(false)
    private val _storeUrl = MutableStateFlow("")
    private val _storeTitle = MutableStateFlow("")
    private val _storeIconUrl = MutableStateFlow("")

    private val _videos = MutableStateFlow<List<Video>>(emptyList())

    // Global Pagination States for Home
    private val _hasMoreNews = MutableStateFlow(true)
    private val _hasMorePodcasts = MutableStateFlow(true)
    private val _hasMoreArticles = MutableStateFlow(true)
    private val _hasMoreVideos = MutableStateFlow(true)

    private var productsJob: kotlinx.coroutines.Job? = null

    // Home Pagination Counters
    private var newsPage = 1
    private var podcastsPage = 1
    private var articlesPage = 1
    private var videosPage = 1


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
        _storeUrl.value = cachedConfig.storeUrl
        _storeTitle.value = cachedConfig.storeTitle
        _storeIconUrl.value = cachedConfig.storeIconUrl

        // Fetch fresh data in background individually
        viewModelScope.launch {
            val banners = async { repository.fetchHomeBanner() }
            val news = async { repository.fetchHomeNews() }
            val podcasts = async { repository.fetchHomePodcasts() }
            val articles = async { repository.fetchHomeArticles() }
            // Started alongside the others but its result is not awaited here
            val videos = async { repository.fetchHomeVideos() }
            val config = async { repository.fetchHomeConfig() }

            // Results are applied in this fixed order, whatever order the requests finish in; a
            // failed request leaves the cached value in place.
            banners.await().onSuccess { _banners.value = it }
            news.await().onSuccess { _news.value = it }
            podcasts.await().onSuccess { _podcasts.value = it }
            articles.await().onSuccess { _articles.value = it }
            config.await().onSuccess {
                _showStoreButton.value = it.storeButtonEnabled
                _storeUrl.value = it.storeUrl
                _storeTitle.value = it.storeTitle
                _storeIconUrl.value = it.storeIconUrl
            }
        }
    }

    fun ensureArticleLoaded(id: Int) {
        // If the article is already in our global state, we don't need to fetch it
        val existing = _articles.value.find { it.id == id }
        // Only the current list is checked, so a second call made while the first fetch is in
        // flight starts another fetch.
        if (existing != null) return

        // If not, fetch it from the repository
        viewModelScope.launch {
            val result = repository.fetchArticle(id)
            result.onSuccess { article ->
                // Add it to the global list, replacing any copy with the same id
                val currentList = _articles.value
                // Dropping any entry with the same id before appending keeps ids unique, so two
                // overlapping calls for one id still leave a single copy, placed at the end.
                _articles.value = currentList.filter { it.id != article.id } + article
            }
        }
    }

    fun login(username: String, pass: String) {
        _loginState.value = LoginState.Loading
        // Cancelled up front so an earlier products fetch cannot run alongside the one started
        // after this login.
        productsJob?.cancel() // Stop any running products fetch
        viewModelScope.launch {
            val result = repository.login(username, pass)
            if (result.isSuccess) {
                _currentUser.value = result.getOrNull()
                _loginState.value = LoginState.Success
                // The user and Success state are set before these calls, so they run with the new
                // session.
                repository.syncPushToken()
                fetchProducts()
                fetchHomeData()
                fetchAllCategories()
            } else {
                // Falls back to the fixed text when the failure has no exception or no message.
                _loginState.value =
                    LoginState.Error(result.exceptionOrNull()?.message ?: "خطای ورود")
            }
        }
    }

}
