/*
 * Handles clicks on the navigation drawer's items and lays out the app's top-level screen. Each
 * drawer handler launches drawerState.close() in the given scope and then, without waiting for it,
 * either calls onNavigate with a route object or sets a MutableState flag to true.
 * AppScreenContent reads those flags to show the text-settings and update dialogs. It then builds
 * a Scaffold whose bottom bar and body come from scaffoldBottomBarContent and mainScaffoldContent,
 * and adds an in-app push popup that opens chats through the NavHostController.
 */
package com.evleria.dreamcode

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.evleria.dreamcode.domain.model.AppVersionInfo
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.TextSettingsDialog
import com.evleria.dreamcode.presentation.UpdateDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the Home item. The podcasts, videos, news, articles and favorites handlers below follow
 * the same close-then-navigate shape, each with its own route.
 */
internal fun drawerHomeClick(
    scope: CoroutineScope,
    onNavigate: (Any) -> Unit,
    drawerState: DrawerState,
): Unit {
    // launch returns at once, so onNavigate runs while the drawer's close is still suspended in
    // the coroutine.
    scope.launch {
        drawerState.close()
    }
    onNavigate(HomeRoute)
}

internal fun drawerProductsClick(
    scope: CoroutineScope,
    model: MainViewModel,
    onNavigate: (Any) -> Unit,
    drawerState: DrawerState,
): Unit {
    scope.launch {
        drawerState.close()
    }
    // Tab value 1 is stored in the model before navigating, so it is already set when the Products
    // route is shown.
    model.setProductsTab(1)
    onNavigate(ProductsRoute)
}

internal fun drawerPodcastsClick(
    scope: CoroutineScope,
    onNavigate: (Any) -> Unit,
    drawerState: DrawerState,
): Unit {
    scope.launch {
        drawerState.close()
    }
    onNavigate(PodcastListRoute)
}

internal fun drawerVideosClick(
    scope: CoroutineScope,
    onNavigate: (Any) -> Unit,
    drawerState: DrawerState,
): Unit {
    scope.launch {
        drawerState.close()
    }
    onNavigate(VideoListRoute)
}

internal fun drawerNewsClick(
    scope: CoroutineScope,
    onNavigate: (Any) -> Unit,
    drawerState: DrawerState,
): Unit {
    scope.launch {
        drawerState.close()
    }
    onNavigate(NewsListRoute)
}

internal fun drawerArticlesClick(
    scope: CoroutineScope,
    onNavigate: (Any) -> Unit,
    drawerState: DrawerState,
): Unit {
    scope.launch {
        drawerState.close()
    }
    onNavigate(ArticleListRoute)
}

internal fun drawerFavoritesClick(
    scope: CoroutineScope,
    onNavigate: (Any) -> Unit,
    drawerState: DrawerState,
): Unit {
    scope.launch {
        drawerState.close()
    }
    onNavigate(FavoritesRoute)
}

/**
 * Opens no route. The drawer closes and the text settings dialog is raised by setting its flag to
 * true, which AppScreenContent checks when it composes.
 */
internal fun drawerTextSettingsClick(
    scope: CoroutineScope,
    drawerState: DrawerState,
    showTextSettingsDialog: MutableState<Boolean>,
): Unit {
    scope.launch {
        drawerState.close()
    }
    setTextSettingsDialogShown(showTextSettingsDialog, true)
}

internal fun drawerUpdateClick(
    scope: CoroutineScope,
    model: MainViewModel,
    drawerState: DrawerState,
    showUpdateDialog: MutableState<Boolean>,
): Unit {
    scope.launch {
        drawerState.close()
    }
    // The update check is requested before the dialog flag is set. Its results reach the dialog
    // through the updateInfo, updateCheckDone and related parameters of AppScreenContent.
    model.checkForAppUpdate()
    setUpdateDialogShown(showUpdateDialog, true)
}

@Composable
internal fun AppScreenContent(
    model: MainViewModel,
    updateFile: File?,
    updateDownloading: Boolean,
    controller: NavHostController,
    showTextSettingsDialog: MutableState<Boolean>,
    textScale: Float,
    showUpdateDialog: MutableState<Boolean>,
    updateInfo: AppVersionInfo?,
    updateCheckDone: Boolean,
    updateAvailable: Boolean,
    updateProgress: Float,
    updateError: String?,
    updateActionTriggered: MutableState<Boolean>,
    showBottomBar: Boolean,
    currentRoute: String?,
    lastPlayedProductId: State<Int>,
    lastPlayedPodcastId: State<Int>,
    onNavigate: (Any) -> Unit,
    storeTitle: State<String>,
    showMiniPlayer: State<Boolean>,
    miniPlayerTitle: State<String>,
    miniPlayerSubtitle: State<String>,
    miniPlayerImage: State<String>,
    miniPlayerPlaying: State<Boolean>,
    showStoreButton: State<Boolean>,
    storeUrl: State<String>,
    storeIconUrl: State<String?>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: Context,
    activeChatProductId: Int?,
): Unit {
    // This is the same MutableState that drawerTextSettingsClick sets to true. onDismiss sets it
    // back to false, which removes the dialog on the next composition.
    if (isTextSettingsDialogShown(showTextSettingsDialog)) {
        TextSettingsDialog(
            chatScale = textScale,
            onDismiss = {
                setTextSettingsDialogShown(
                    isShown = showTextSettingsDialog,
                    value = false,
                )
            },
            onScaleChange = model::setTextScale,
        )
    }
    // updateActionTriggered comes from the caller, so the once-only download guard below is kept
    // by the caller's state. It is not reset just because this dialog leaves the composition.
    if (isUpdateDialogShown(showUpdateDialog)) {
        UpdateDialog(
            info = updateInfo,
            isChecked = updateCheckDone,
            isUpdateAvailable = updateAvailable,
            isDownloading = updateDownloading,
            progress = updateProgress,
            errorMessage = updateError,
            file = updateFile,
            onDismiss = {
                if (!updateDownloading) {
                    // This only runs while no download is running; during a download, a dismiss
                    // request leaves the dialog on screen.
                    setUpdateDialogShown(
                        isShown = showUpdateDialog,
                        value = false,
                    )
                }
            },
            onDownload = {
                // Start the download only once
                if (!isDownloadStarted(updateActionTriggered)) {
                    // The flag is set before the download call, so further taps are ignored even
                    // while that call is still running. Nothing in this onNavigate sets it back to
                    // false.
                    setDownloadStarted(
                        isStarted = updateActionTriggered,
                        value = true,
                    )
                    model.downloadAndInstallAppUpdate()
                }
            },
            onInstallNow = model::installAppUpdate,
        )
    }
    // The bottom bar and the main content are both given the same controller, model and
    // onNavigate.
    Scaffold(
        bottomBar = {
            scaffoldBottomBarContent(
                showBottomBar, currentRoute, 
                lastPlayedProductId, controller, 
                lastPlayedPodcastId, model, 
                onNavigate, 
                storeTitle, 
                showMiniPlayer, 
                miniPlayerTitle, 
                miniPlayerSubtitle, 
                miniPlayerImage, 
                miniPlayerPlaying, 
                showStoreButton, 
                storeUrl, 
                storeIconUrl
            )
        },
        content = { paddingValues ->
            mainScaffoldContent(controller, model, scope, drawerState, onNavigate, context, paddingValues)
        },
    )
    // Taps on the popup navigate with the controller directly rather than through onNavigate.
    InAppPushPopup(
        activeChatProductId = activeChatProductId,
        onOpenProduct = { id ->
            controller.navigate(ChatRoute(id)) {
                // With launchSingleTop, a chat destination already at the top of the back stack is
                // reused instead of a second copy being pushed.
                launchSingleTop = true
            }
        },
    )
}
