package com.evleria.dreamcode.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.Podcast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AudioShopRepository()

    private val _news = MutableStateFlow<List<News>>(emptyList())
    private val _podcasts = MutableStateFlow<List<Podcast>>(emptyList())
    private val _articles = MutableStateFlow<List<Article>>(emptyList())

    // ── News Pagination ──
    private val _isLoadingMoreNews = MutableStateFlow(false)
    private val _hasMoreNews = MutableStateFlow(true)


    // ── Podcast Pagination ──
    private val _isLoadingMorePodcasts = MutableStateFlow(false)
    private val _hasMorePodcasts = MutableStateFlow(true)


    // ── Article Pagination ──
    private val _isLoadingMoreArticles = MutableStateFlow(false)
    private val _hasMoreArticles = MutableStateFlow(true)


    // Track current categories to detect changes
    private var currentVideoCategory: Int? = null
    private var currentNewsCategory: Int? = null
    private var currentPodcastCategory: Int? = null
    private var currentArticleCategory: Int? = null


    // Track what page is currently loaded
    private var newsPage = 0
    private var podcastsPage = 0
    private var articlesPage = 0


    // Active fetch jobs — cancelled before a new fetch starts
    private var newsJob: Job? = null
    private var podcastsJob: Job? = null
    private var articlesJob: Job? = null




    // ────────────────────────────────────────────
    // News Pagination
    // ────────────────────────────────────────────

    fun loadMoreNews(categoryId: Int? = null) {
        // With no argument the category is null, so a call without one after a category was chosen
        // counts as a switch and restarts from page 1.
        val isSameCategory = categoryId == currentNewsCategory
        currentNewsCategory = categoryId

        // A switch clears the old list and re-enables paging, even if the previous category had
        // run out.
        if (!isSameCategory) {
            _news.value = emptyList()
            _hasMoreNews.value = true
        }

        // Only a same-category request is dropped while loading; a switch always proceeds and
        // cancels the stale fetch below.
        if (_isLoadingMoreNews.value && isSameCategory) return

        // Cancel previous job (critical for category switches)
        newsJob?.cancel()

        _isLoadingMoreNews.value = true

        // For example, if page 2 is loaded, the next page is 3; after a switch it is always 1,
        // whatever newsPage holds.
        val nextPage = if (isSameCategory) newsPage + 1 else 1

        newsJob = viewModelScope.launch {
            try {
                val result = repository.fetchNews(nextPage, categoryId = categoryId)
                // The flag is cleared on both success and failure, but not on cancellation. The
                // replacing call has already set it to true.
                _isLoadingMoreNews.value = false

                if (result.isSuccess) {
                    val newNews = result.getOrNull() ?: emptyList()

                    if (newNews.isEmpty()) {
                        _hasMoreNews.value = false
                        return@launch
                    }

                    // The page advances only after a non-empty success, so a failed page number is
                    // fetched again on a later call.
                    newsPage = nextPage

                    val current = _news.value
                    // Page 1 replaces the list instead of appending, so stale items from another
                    // category never remain.
                    _news.value = if (nextPage == 1) {
                        newNews
                    } else {
                        // Items whose id is already shown are dropped. For example, ids [1,2,3]
                        // plus [3,4] gives [1,2,3,4].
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
        // Defaults to the current category, so a call with no argument continues paging rather
        // than switching.
        val isSameCategory = categoryId == currentPodcastCategory
        currentPodcastCategory = categoryId

        if (!isSameCategory) {
            _podcasts.value = emptyList()
            _hasMorePodcasts.value = true
        }

        // As with news, a category switch bypasses this guard.
        if (_isLoadingMorePodcasts.value && isSameCategory) return

        // Cancel previous job (critical for category switches)
        podcastsJob?.cancel()

        _isLoadingMorePodcasts.value = true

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
        // Defaults to the current category, so a call with no argument continues paging rather
        // than switching.
        val isSameCategory = categoryId == currentArticleCategory
        currentArticleCategory = categoryId

        if (!isSameCategory) {
            _articles.value = emptyList()
            _hasMoreArticles.value = true
        }

        // As with news, a category switch bypasses this guard.
        if (_isLoadingMoreArticles.value && isSameCategory) return

        // Cancel previous job (critical for category switches)
        articlesJob?.cancel()

        _isLoadingMoreArticles.value = true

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
}
