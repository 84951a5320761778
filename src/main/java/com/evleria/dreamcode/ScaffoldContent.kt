/*
 * Builds the app's main screen area from two composables: one stacks a mini player above a custom
 * bottom bar and wires their taps to MainViewModel calls and navigation, and the other hosts the
 * navigation graph. Both read Compose State values during composition, so a change to any of them
 * recomposes the affected part. Routes are passed to navigation as typed objects, but the current
 * route arrives as a string and is only checked by substring.
 */
package com.evleria.dreamcode

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.MiniPlayer
import kotlinx.coroutines.CoroutineScope

// Main content column of the app, with the mini player and the bottom bar.
@Composable
internal fun scaffoldBottomBarContent(
    showBottomBar: Boolean,
    currentRoute: String?,
    lastPlayedProductId: State<Int>,
    navController: NavHostController,
    lastPlayedPodcastId: State<Int>,
    viewModel: MainViewModel,
    onNavigate: (Any) -> Unit,
    storeTitle: State<String>,
    showMiniPlayer: State<Boolean>,
    miniPlayerTitle: State<String>,
    miniPlayerSubtitle: State<String>,
    miniPlayerImage: State<String>,
    miniPlayerPlaying: State<Boolean>,
    showStoreButton: State<Boolean>,
    storeUrl: State<String>,
    storeIconUrl: State<String?>
) {
    // Navigation-bar inset padding is applied only when the bottom bar is hidden, so the mini
    // player still clears the system navigation area when it is the last item in the column.
    Column(
        modifier = if (showBottomBar) Modifier else Modifier.windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null route, meaning no destination is known yet, hides the mini player, as does any
        // route string containing "PlayerRoute".
        if (showMiniPlayer.value && currentRoute != null && !currentRoute.contains("PlayerRoute")) {
            MiniPlayer(
                title = miniPlayerTitle.value,
                subtitle = miniPlayerSubtitle.value,
                imageUrl = miniPlayerImage.value,
                isPlaying = miniPlayerPlaying.value,
                onDetails = {
                    val currentPlayerRouteId = lastPlayedProductId.value
                    val currentPodcastDetailId = lastPlayedPodcastId.value
                    if (currentPlayerRouteId > 0) {
                        navController.navigate(PlayerRoute(currentPlayerRouteId))
                    } else if (currentPodcastDetailId > 0) {
                        navController.navigate(PodcastDetailRoute(currentPodcastDetailId))
                    }
                },
                onDismiss = { viewModel.dismissMiniPlayer() },
                onPlayPause = { viewModel.togglePlay() },
                onForward = { viewModel.skipToNext() },
                onBackward = { viewModel.skipToPrevious() }
            )
        }
        if (showBottomBar) {
            // Store navigation waits for the view model's callback with the final URL, and the
            // title is read only when that callback runs. The products tab is set to 1 before
            // navigating, so the products screen can read the tab when it opens.
            CustomBottomBar(
                currentRoute = currentRoute,
                showStoreButton = showStoreButton.value,
                storeUrl = storeUrl.value,
                storeIconUrl = storeIconUrl.value,
                onNavigate = { route -> onNavigate(route) },
                onStoreClick = {
                    viewModel.openStore { finalUrl ->
                        onNavigate(StoreWebViewRoute(finalUrl, storeTitle.value, true))
                    }
                },
                onProductsClick = {
                    viewModel.setProductsTab(1)
                    onNavigate(ProductsRoute)
                }
            )
        }
    }
}
@Composable
internal fun mainScaffoldContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onNavigate: (Any) -> Unit,
    context: Context,
    paddingValues: PaddingValues
) {
    // A non-null current user starts at HomeRoute and a null one starts at LoginRoute.
    val startDestination = if (viewModel.currentUser.value != null) HomeRoute else LoginRoute

    // The scaffold padding is applied here and then consumed, so screens inside the graph do not
    // pad again for the same insets.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier
            .padding(paddingValues)
            .consumeWindowInsets(paddingValues),
        builder = {
            appNavGraph(viewModel, navController, scope, drawerState, onNavigate, context)
        }
    )
}
