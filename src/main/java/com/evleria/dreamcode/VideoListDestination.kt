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
fun audioShopAppVideoScreen(
    model: MainViewModel,
    controller: NavHostController,
    animatedContentScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val videos = videoListOf(model.videos.collectAsState())
    val isLoading = isLoadingOf(model.isLoadingMoreVideos.collectAsState())
    val categories = categoriesOf(model.videoCategories.collectAsState())
    // Survives recomposition. It stays null until a category is picked, and that null is passed on
    // to loadMoreVideos.
    val selectedPage = remember { mutableStateOf<Int?>(null) }

    VideoListScreen(
        videos = videos,
        categories = categories,
        selectedPage = selectedPage.currentPage(),
        onCategorySelected = remember(model) {
            { page -> selectedPage.setThenLoad(model, page) }
        },
        isLoadingMore = isLoading,
        onRetry = remember(model) { { selectedPage.loadFromCurrentState(model) } },
        onBack = remember(controller) { { controller.popBackStack() } },
        onVideoClick = remember(controller) { { video -> controller.navigateToVideoDetail(video) } },
    )
}

private fun MutableState<Int?>.currentPage(): Int? = value

/**
 * The page is stored before loading, so a later retry requests the same page as this call.
 */
private fun MutableState<Int?>.setThenLoad(model: MainViewModel, page: Int?) {
    this.value = page
    model.loadMoreVideos(page)
}

private fun MutableState<Int?>.loadFromCurrentState(model: MainViewModel) {
    model.loadMoreVideos(currentPage())
}

private fun NavHostController.navigateToArticleDetail(article: Article) {
    navigate(ArticleDetailRoute(article.id))
}

private fun NavHostController.navigateToVideoDetail(video: Video) {
    navigate(VideoDetailRoute(video.id))
}
