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

internal fun drawerHomeClick(
    scope: CoroutineScope,
    function: (Any) -> Unit,
    state: DrawerState,
): Unit {
    // close() suspends for the drawer animation, so it runs in its own coroutine and the route
    // call below fires at once instead of waiting for the drawer to finish closing.
    scope.launch {
        state.close()
    }
    function(HomeRoute)
}

internal fun drawerProductsClick(
    scope: CoroutineScope,
    model: MainViewModel,
    function: (Any) -> Unit,
    state: DrawerState,
): Unit {
    scope.launch {
        state.close()
    }
    // The products tab is set to 1 before navigating, so the products screen already holds that
    // tab when it first composes.
    model.setProductsTab(1)
    function(ProductsRoute)
}

internal fun drawerPodcastsClick(
    scope: CoroutineScope,
    function: (Any) -> Unit,
    state: DrawerState,
): Unit {
    scope.launch {
        state.close()
    }
    function(PodcastListRoute)
}

internal fun drawerVideosClick(
    scope: CoroutineScope,
    function: (Any) -> Unit,
    state: DrawerState,
): Unit {
    scope.launch {
        state.close()
    }
    function(VideoListRoute)
}

internal fun drawerNewsClick(
    scope: CoroutineScope,
    function: (Any) -> Unit,
    state: DrawerState,
): Unit {
    scope.launch {
        state.close()
    }
    function(NewsListRoute)
}

internal fun drawerArticlesClick(
    scope: CoroutineScope,
    function: (Any) -> Unit,
    state: DrawerState,
): Unit {
    scope.launch {
        state.close()
    }
    function(ArticleListRoute)
}

internal fun drawerFavoritesClick(
    scope: CoroutineScope,
    function: (Any) -> Unit,
    state: DrawerState,
): Unit {
    scope.launch {
        state.close()
    }
    function(FavoritesRoute)
}

internal fun drawerTextSettingsClick(
    scope: CoroutineScope,
    state: DrawerState,
    state2: MutableState<Boolean>,
): Unit {
    scope.launch {
        state.close()
    }
    setTextSettingsDialogShown(state2, true)
}

internal fun drawerUpdateClick(
    scope: CoroutineScope,
    model: MainViewModel,
    state: DrawerState,
    state2: MutableState<Boolean>,
): Unit {
    scope.launch {
        state.close()
    }
    // The check is requested before the dialog is shown, so the dialog opens while the result is
    // on its way and picks it up from the update states.
    model.checkForAppUpdate()
    setUpdateDialogShown(state2, true)
}

@Composable
internal fun AppScreenContent(
    model: MainViewModel,
    file: File?,
    state: Boolean,
    controller: NavHostController,
    state2: MutableState<Boolean>,
    state3: Float,
    state4: MutableState<Boolean>,
    state5: AppVersionInfo?,
    state6: Boolean,
    state7: Boolean,
    state8: Float,
    state9: String?,
    state10: MutableState<Boolean>,
    z: Boolean,
    s: String?,
    state11: State<Int>,
    state12: State<Int>,
    function: (Any) -> Unit,
    state13: State<String>,
    state14: State<Boolean>,
    state15: State<String>,
    state16: State<String>,
    state17: State<String>,
    state18: State<Boolean>,
    state19: State<Boolean>,
    state20: State<String>,
    state21: State<String?>,
    scope: CoroutineScope,
    state22: DrawerState,
    context: Context,
    state23: Int?,
): Unit {
    // The dialog is composed only while this flag is true, and clearing it in onDismiss removes
    // it.
    if (isTextSettingsDialogShown(state2)) {
        TextSettingsDialog(
            chatScale = state3,
            onDismiss = {
                setTextSettingsDialogShown(
                    isShown = state2,
                    value = false,
                )
            },
            onScaleChange = model::setTextScale,
        )
    }
    if (isUpdateDialogShown(state4)) {
        UpdateDialog(
            info = state5,
            isChecked = state6,
            isUpdateAvailable = state7,
            isDownloading = state,
            progress = state8,
            errorMessage = state9,
            file = file,
            onDismiss = {
                if (!state) {
                    // This only runs while no download is running; during a download, a dismiss
                    // request leaves the dialog on screen.
                    setUpdateDialogShown(
                        isShown = state4,
                        value = false,
                    )
                }
            },
            onDownload = {
                // Start the download only once
                if (!isDownloadStarted(state10)) {
                    // The flag is set before the download call, so further taps are ignored even
                    // while that call is still running. Nothing in this function sets it back to
                    // false.
                    setDownloadStarted(
                        isStarted = state10,
                        value = true,
                    )
                    model.downloadAndInstallAppUpdate()
                }
            },
            onInstallNow = model::installAppUpdate,
        )
    }
    Scaffold(
        bottomBar = {
            scaffoldBottomBarContent(
                z, s, 
                state11, controller, 
                state12, model, 
                function, 
                state13, 
                state14, 
                state15, 
                state16, 
                state17, 
                state18, 
                state19, 
                state20, 
                state21
            )
        },
        content = { paddingValues ->
            mainScaffoldContent(controller, model, scope, state22, function, context, paddingValues)
        },
    )
    InAppPushPopup(
        activePid = state23,
        onOpenProduct = { id ->
            controller.navigate(ChatRoute(id)) {
                launchSingleTop = true
            }
        },
    )
}
