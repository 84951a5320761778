/*
 * Connects the news, podcast and article list screens to navigation. Each destination collects its
 * items, categories and loading-more flag from the shared MainViewModel flows, keeps the selected
 * category in local state, and turns screen callbacks into view-model loads, back-stack pops or
 * pushes of detail routes keyed by the item id. The two helpers push the article and video detail
 * routes the same way. The back stack entry is accepted but never read.
 */
package com.evleria.dreamcode

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.Video
import com.evleria.dreamcode.presentation.ArticleListScreen
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.NewsListScreen
import com.evleria.dreamcode.presentation.PodcastListScreen

/**
 * Only the article's id goes into the route, so the detail destination has to look the article up
 * from that id.
 */
internal fun NavHostController.openArticleDetail(article: Article) {
    navigate(ArticleDetailRoute(article.id))
}

/**
 * Like openArticleDetail, this passes only the video's id in the route.
 */
internal fun NavHostController.openVideoDetail(video: Video) {
    navigate(VideoDetailRoute(video.id))
}

@Composable
internal fun AnimatedContentScope.NewsDestination(
    model: MainViewModel,
    controller: NavHostController,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    val newsState = model.news.collectAsState()
    val loadMoreState = model.isLoadingMoreNews.collectAsState()
    val categoriesState = model.newsCategories.collectAsState()
    // The selection starts as null, and that null is passed to loadMoreNews as is. Because it is
    // held with remember, it resets when this destination leaves composition.
    val selectedCategory = remember { mutableStateOf<Int?>(null) }
    val items = newsState.value
    val categories = categoriesState.value
    val activeCategory = selectedCategory.value
    val isLoadingMore = loadMoreState.value
    // Selecting a category stores it before loading, so later onLoadMore calls page within it.
    // onLoadMore reads selectedCategory.value when the callback runs, not the activeCategory
    // snapshot taken at composition.
    NewsListScreen(
        items = items,
        categories = categories,
        activeCategory = activeCategory,
        onCategorySelected = { category ->
            selectedCategory.value = category
            model.loadMoreNews(category)
        },
        isLoadingMore = isLoadingMore,
        onLoadMore = { model.loadMoreNews(selectedCategory.value) },
        onBack = { controller.popBackStack() },
        onNewsClick = { controller.navigate(NewsDetailRoute(it.id)) },
    )
}

@Composable
internal fun AnimatedContentScope.PodcastDestination(
    model: MainViewModel,
    controller: NavHostController,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    val podcastState = model.podcasts.collectAsState()
    val loadMoreState = model.isLoadingMorePodcasts.collectAsState()
    val categoriesState = model.podcastCategories.collectAsState()
    // Same per-destination category state as in NewsDestination, reset to null when this
    // destination leaves composition.
    val selectedCategory = remember { mutableStateOf<Int?>(null) }
    val items = podcastState.value
    val categories = categoriesState.value
    val activeCategory = selectedCategory.value
    val isLoadingMore = loadMoreState.value
    // The category and load-more flow matches NewsListScreen's but goes through loadMorePodcasts.
    // Clicking a podcast pushes PodcastDetailRoute with its id.
    PodcastListScreen(
        items = items,
        categories = categories,
        activeCategory = activeCategory,
        onCategorySelected = { category ->
            selectedCategory.value = category
            model.loadMorePodcasts(category)
        },
        isLoadingMore = isLoadingMore,
        onLoadMore = { model.loadMorePodcasts(selectedCategory.value) },
        onBack = { controller.popBackStack() },
        onPodcastClick = { controller.navigate(PodcastDetailRoute(it.id)) },
    )
}

@Composable
internal fun AnimatedContentScope.ArticleDestination(
    model: MainViewModel,
    controller: NavHostController,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    val articleState = model.articles.collectAsState()
    val loadMoreState = model.isLoadingMoreArticles.collectAsState()
    val categoriesState = model.articleCategories.collectAsState()
    // The article category starts as null and is kept separately from the news and podcast
    // selections.
    val selectedCategory = remember { mutableStateOf<Int?>(null) }
    val items = articleState.value
    val categories = categoriesState.value
    val activeCategory = selectedCategory.value
    val isLoadingMore = loadMoreState.value
    // Clicking an article builds ArticleDetailRoute inline, the same route openArticleDetail
    // produces.
    ArticleListScreen(
        items = items,
        categories = categories,
        activeCategory = activeCategory,
        onCategorySelected = { category ->
            selectedCategory.value = category
            model.loadMoreArticles(category)
        },
        isLoadingMore = isLoadingMore,
        onLoadMore = { model.loadMoreArticles(selectedCategory.value) },
        onBack = { controller.popBackStack() },
        onArticleClick = { controller.navigate(ArticleDetailRoute(it.id)) },
    )
}
