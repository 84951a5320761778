/*
 * Shows the video list screen. It collects the view model's videos, load-more flag and video
 * categories as Compose state, and keeps the picked category in a remembered holder owned by this
 * destination. Picking a category stores it and then asks the view model to load that category.
 * Load-more reads the stored value back, so both paths request the same category. Video taps
 * navigate to the detail route by id, and back pops the stack.
 */
package com.evleria.dreamcode

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.Video
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.VideoListScreen

@Composable
fun VideoDestination(
    model: MainViewModel,
    controller: NavHostController,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // collectAsState subscribes during composition, so each list the view model emits recomposes
    // the screen with the new value.
    val videos = videoListOf(model.videos.collectAsState())
    val isLoading = isLoadingOf(model.isLoadingMoreVideos.collectAsState())
    val categories = categoriesOf(model.videoCategories.collectAsState())
    // Survives recomposition. It stays null until a category is picked, and that null is passed on
    // to loadMoreVideos.
    val selectedCategory = remember { mutableStateOf<Int?>(null) }

    VideoListScreen(
        videos = videos,
        categories = categories,
        activeCategory = selectedCategory.currentCategory(),
        onCategorySelected = remember(model) {
            { category -> selectedCategory.selectCategoryAndLoad(model, category) }
        },
        isLoadingMore = isLoading,
        onLoadMore = remember(model) { { selectedCategory.reloadSelectedCategory(model) } },
        onBack = remember(controller) { { controller.popBackStack() } },
        onVideoClick = remember(controller) { { video -> controller.navigateToVideoDetail(video) } },
    )
}

private fun MutableState<Int?>.currentCategory(): Int? = value

/**
 * The category is stored before loading, so a later retry requests the same category as this call.
 */
private fun MutableState<Int?>.selectCategoryAndLoad(model: MainViewModel, category: Int?) {
    this.value = category
    model.loadMoreVideos(category)
}

/**
 * Passes the stored category as it is, including null when none has been picked.
 */
private fun MutableState<Int?>.reloadSelectedCategory(model: MainViewModel) {
    model.loadMoreVideos(currentCategory())
}

private fun NavHostController.navigateToArticleDetail(article: Article) {
    navigate(ArticleDetailRoute(article.id))
}

/**
 * Only the video's id goes into the route; the detail screen gets no other field of the video.
 */
private fun NavHostController.navigateToVideoDetail(video: Video) {
    navigate(VideoDetailRoute(video.id))
}
