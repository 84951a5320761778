package com.evleria.dreamcode

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.presentation.DownloadsScreen
import com.evleria.dreamcode.presentation.FavoritesScreen
import com.evleria.dreamcode.presentation.MainViewModel

/**
 * Stores the selected tab index in [state].
 */
private fun onTabIndexChanged(state: MutableState<Int>, index: Int) { state.value = index }

/**
 * Hoisted callback for the play/pause toggle.
 */
private fun onTogglePlay(model: MainViewModel) = model.togglePlay()

/**
 * Reloads the products of the current tab: tab 1 fetches the products,
 * any other tab fetches all products.
 */
internal fun onProductsRefresh(model: MainViewModel, productsTab: State<Int>) {
    // Tab 1 calls fetchProducts and every other tab calls fetchAllProducts; this mapping must stay
    // in step with onProductsTabSelected.
    val isPurchased = productsTab.productsTabOf() == 1
    if (isPurchased) model.fetchProducts() else model.fetchAllProducts()
}

/**
 * Opens the profile, popping back to the graph's start destination while
 * saving and restoring state.
 */
internal fun onNavigateToProfile(controller: NavHostController) {
    controller.navigate(ProfileRoute) {
        // Pops everything above the start destination and saves its state, so the back stack stays
        // shallow and going back leaves the profile.
        popUpTo(controller.graph.startDestinationId) { saveState = true }
        // Together with restoreState, reselecting the profile reuses the top copy and brings back
        // any state saved for it.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Hoisted callback for a product card click. On tab 0 the course detail screen
 * opens; on any other tab the product's tracks are loaded and the player opens.
 */
internal fun onProductClick(
    controller: NavHostController,
    model: MainViewModel,
    productsTab: State<Int>,
    product: Product
) {
    // Tab 0 opens the detail screen without loading any tracks.
    if (productsTab.productsTabOf() == 0) {
        controller.navigate(CourseDetailRoute(product.id))
    } else {
        // Tracks are requested before navigating, so loading is already under way when the player
        // route opens.
        model.loadTracks(product.id)
        controller.navigate(PlayerRoute(product.id))
    }
}

/**
 * Seeds the player with the product's id, title and cover, then opens the player.
 */
private fun onPlayCourse(
    model: MainViewModel,
    controller: NavHostController,
    product: Product
) {
    // The player is seeded before navigation, so the route's product id and the prepared course
    // match.
    model.prepareCourse(product.id, product.title, product.featuredImage)
    controller.navigate(PlayerRoute(product.id))
}

/**
 * Hoisted toggle-favorite callback for a product.
 */
internal fun onToggleFavoriteProduct(model: MainViewModel, product: Product) =
    model.toggleFavoriteProduct(product)

/**
 * Clears the error of the products list.
 */
internal fun onClearProductsError(model: MainViewModel) = model.clearProductsError()

/**
 * Clears the error of the all-products list.
 */
internal fun onClearAllProductsError(model: MainViewModel) = model.clearAllProductsError()

/**
 * Selects a products tab and fetches its data right after the tab index changes.
 */
internal fun onProductsTabSelected(model: MainViewModel, tab: Int) {
    model.setProductsTab(tab)
    // Same tab-to-fetch mapping as onProductsRefresh, so a refresh reloads the list this selection
    // loaded.
    val fetchPurchased = tab == 1
    if (fetchPurchased) model.fetchProducts() else model.fetchAllProducts()
}

internal fun onPaymentGateways(controller: NavHostController, product: Product) {
    controller.navigate(PaymentGatewaysRoute(product.id))
}

/**
 * Downloads tab sub-screen. Reads three flows (downloaded tracks, downloaded
 * podcast ids, podcast list) plus the in-progress download map, then forwards
 * the current snapshot — and the four track/podcast callbacks — to
 * [DownloadsScreen].
 */
@Composable
internal fun DownloadsDestination(
    model: MainViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    val tracksState = model.downloadedTracks.collectAsState()
    val downloadedPodcastIdsState = model.downloadedPodcasts.collectAsState()
    val podcastListState = model.podcasts.collectAsState()
    val activeDownloadsState = model.activeDownloads.collectAsState()
    val downloadedTracks = tracksState.trackListOf()
    // Only the podcasts whose id is a key of the downloaded-podcasts map.
    val downloadedPodcastIds = downloadedPodcastIdsState.downloadedPodcastsOf()
    val allPodcasts = podcastListState.podcastListOf()
    // Keeps the podcast list's order; a downloaded id with no matching podcast in the list is not
    // shown.
    val downloadedPodcasts = allPodcasts.filter { it.id in downloadedPodcastIds }
    val downloads = activeDownloadsState.activeDownloadsOf()
    // Plays the track right away and opens the player for its product.
    val playTrack = remember(model, controller) { { track: AudioTrack ->
        model.playTrackDirectly(track)
        controller.navigate(PlayerRoute(track.productId))
    }}
    val deleteTrack: (AudioTrack) -> Unit = remember(model) { { track -> model.deleteDownload(track) } }
    val openPodcast = remember(controller) { { podcast: Podcast -> controller.navigate(PodcastDetailRoute(podcast.id)) }}
    val deletePodcast: (Podcast) -> Unit = remember(model) { { podcast -> model.deleteDownloadedPodcast(podcast.id) }}
    DownloadsScreen(
        downloadedTracks = downloadedTracks,
        downloadedPodcasts = downloadedPodcasts,
        activeDownloads = downloads,
        onOpenPlayerForTrack = playTrack,
        onDeleteTrack = deleteTrack,
        onOpenPodcast = openPodcast,
        onDeletePodcast = deletePodcast
    )
}

/**
 * Favorites sub-screen. Collects the favorites and routes each [FavoriteItem]
 * click by `item.type`: articles, podcasts, news and videos open their detail
 * screens, products open the player, other types do nothing.
 */
@Composable
internal fun FavoritesDestination(
    model: MainViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    val favoritesState = model.favorites.collectAsState()
    val items = favoritesState.favoritesOf()
    // The Boolean result of popBackStack is discarded.
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Type strings are matched exactly and case-sensitively; every branch passes item.itemId as
    // the route id.
    val openItem: (FavoriteItem) -> Unit = remember(controller) { { item: FavoriteItem ->
        when (item.type) {
            "article" -> controller.navigate(ArticleDetailRoute(item.itemId))
            "podcast" -> controller.navigate(PodcastDetailRoute(item.itemId))
            "product" -> controller.navigate(PlayerRoute(item.itemId))
            "news" -> controller.navigate(NewsDetailRoute(item.itemId))
            "video" -> controller.navigate(VideoDetailRoute(item.itemId))
            else -> {}
        }
    }}
    val toggleFav = remember(model) { { item: FavoriteItem -> model.toggleFavorite(item) }}
    FavoritesScreen(
        favorites = items,
        onBack = back,
        onOpenItem = openItem,
        onToggleFavorite = toggleFav
    )
}
