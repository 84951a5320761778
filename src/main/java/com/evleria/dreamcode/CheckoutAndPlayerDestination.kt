/*
 * Maps payment and checkout route arguments onto MainViewModel calls, and assembles the player
 * destination. The extension functions read only the productId from PaymentGatewaysRoute and
 * forward it with any gateway id and coupon code. PlayerRouteContent collects the view model's
 * state flows, finds the product named by PlayerRoute in the product list, and builds every
 * PlayerScreen callback around that product. Each collected flow recomposes the screen when it
 * emits, so the callbacks always close over the latest selectedProduct.
 */
package com.evleria.dreamcode

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.PlayerScreen

// Navigation callbacks for the payment and checkout routes, and the composable that wires
// the player route's state and actions into the player screen.
private fun MainViewModel.reloadProductsAndPop(controller: NavHostController) {
    // The product refresh is requested before popping, so the destination returned to sees a list
    // that is already reloading.
    fetchProducts()
    controller.popBackStack()
}

private fun MainViewModel.requestPaymentGateways(route: PaymentGatewaysRoute) {
    // Only the route's productId is used; no gateway or coupon data is involved yet.
    fetchPaymentGateways(route.productId)
}

internal fun MainViewModel.previewCheckoutWithCoupon(
    route: PaymentGatewaysRoute,
    couponCode: String,
) {
    previewCheckout(route.productId, couponCode)
}

internal fun MainViewModel.startCheckoutWithGateway(
    route: PaymentGatewaysRoute,
    selectedGatewayOption: PaymentGateway,
    couponCode: String,
) {
    startCheckout(route.productId, selectedGatewayOption.id, couponCode)
}

internal fun MainViewModel.startCheckoutWithoutGateway(
    route: PaymentGatewaysRoute,
    couponCode: String,
) {
    // With no gateway chosen, an empty string takes the gateway id's place in the same
    // startCheckout call.
    startCheckout(route.productId, "", couponCode)
}

@Composable
internal fun PlayerRouteContent(
    viewModel: MainViewModel,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val products by viewModel.products.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    // toRoute decodes the back stack entry's arguments into PlayerRoute, so productId always comes
    // from navigation, even before products has loaded.
    val route: PlayerRoute = backStackEntry.toRoute()
    // Placeholder shown until the product list contains the requested product
    val selectedProduct =
        products.firstOrNull { product -> product.id == route.productId }
            ?: Product(
                route.productId,
                "در حال بارگذاری...",
                "",
                "",
                "completed",
                null,
                null,
            )
    // Favorites are matched by a prefixed id: product id 42 is looked up as "product_42". This
    // format must match the id built in toggleFavorite below.
    val isFavorite = favorites.any { favorite -> favorite.id == "product_${selectedProduct.id}" }
    val currentTracks by viewModel.currentTracks.collectAsState()
    val isTracksLoading by viewModel.isTracksLoading.collectAsState()
    val currentTrackIndex by viewModel.currentTrackIndex.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val currentPosition by viewModel.currentPosition.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val playbackSpeed by viewModel.playbackSpeed.collectAsState()
    val sleepTimerRemaining by viewModel.sleepTimerMinutes.collectAsState()
    // Uses the same "product_" id that isFavorite checks, so toggling flips the heart state once
    // favorites emits again.
    val toggleFavorite = {
        viewModel.toggleFavorite(
            FavoriteItem(
                id = "product_${selectedProduct.id}",
                type = "product",
                title = selectedProduct.title,
                imageUrl = selectedProduct.featuredImage,
                itemId = selectedProduct.id,
            ),
        )
    }
    // popBackStack returns a Boolean; the explicit () -> Unit type discards it to fit onBack.
    val handleBack: () -> Unit = { navController.popBackStack() }
    // The product's title and image go with each track so playback can show them.
    val handlePlayTrack = { index: Int ->
        viewModel.playTrack(
            index = index,
            productTitle = selectedProduct.title,
            productImage = selectedProduct.featuredImage,
        )
    }
    // Resumes the current track only if the index is set and inside the list. For example, index 3
    // with two tracks, or -1, falls through to playProduct, which starts from the product id.
    val handlePlay = {
        val selectedTrackIndex = currentTrackIndex
        if (selectedTrackIndex != -1 && currentTracks.indices.contains(selectedTrackIndex)) {
            viewModel.playTrack(
                index = selectedTrackIndex,
                productTitle = selectedProduct.title,
                productImage = selectedProduct.featuredImage,
            )
        } else {
            viewModel.playProduct(
                productId = selectedProduct.id,
                title = selectedProduct.title,
                imageUrl = selectedProduct.featuredImage,
            )
        }
    }
    // The track title is passed as the title (and file name) of the download.
    val handleDownloadTrack = { track: AudioTrack ->
        viewModel.downloadTrack(
            productId = selectedProduct.id,
            title = track.title,
            url = track.url,
        )
    }
    // Positions are in milliseconds, as the parameter name says.
    val handleSeekTo = { positionMs: Long ->
        viewModel.seekTo(positionMs)
    }
    val handleSkipNext = {
        viewModel.skipToNext()
    }
    val handleSkipPrevious = {
        viewModel.skipToPrevious()
    }
    // Steps 1.0 → 1.25 → 1.5 → 2.0 → 0.7 → 1.0. Float matching is exact, so 0.7 and any other
    // unlisted speed fall to else and reset to 1.0.
    val handleCycleSpeed = {
        val nextSpeed =
            when (playbackSpeed) {
                1.0f -> 1.25f
                1.25f -> 1.5f
                1.5f -> 2.0f
                2.0f -> 0.7f
                else -> 1.0f
            }
        viewModel.setPlaybackSpeed(nextSpeed)
    }
    // Takes no value; the view model decides the next timer step.
    val handleSetSleepTimer = {
        viewModel.cycleSleepTimer()
    }
    // currentTrackIndex fills both trackIndex and currentTrackIndex. userPhone is collected
    // inline, so it recomposes like the other state values.
    PlayerScreen(
        product = selectedProduct,
        tracks = currentTracks,
        isTracksLoading = isTracksLoading,
        trackIndex = currentTrackIndex,
        currentTrackIndex = currentTrackIndex,
        isPlaying = isPlaying,
        currentSpeed = playbackSpeed,
        sleepTimerMinutes = sleepTimerRemaining,
        currentPosition = currentPosition,
        duration = duration,
        isFavorite = isFavorite,
        onToggleFavorite = toggleFavorite,
        onBack = handleBack,
        onPlayTrack = handlePlayTrack,
        onPlay = handlePlay,
        onDownloadTrack = handleDownloadTrack,
        onSeekTo = handleSeekTo,
        onSkipNext = handleSkipNext,
        onSkipPrevious = handleSkipPrevious,
        onCycleSpeed = handleCycleSpeed,
        onSetSleepTimer = handleSetSleepTimer,
        isTrackDownloaded = { viewModel.isTrackDownloaded(it) },
        userPhone = viewModel.userPhone.collectAsState().value,
    )
}
