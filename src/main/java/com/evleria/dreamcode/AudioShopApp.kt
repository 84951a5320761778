/*
 * Builds the app's root Compose screen: it reads the nav controller's current route to decide
 * whether the drawer, the bottom bar and full-screen handling apply, and it collects many
 * MainViewModel flows to pass down to AppScreenContent inside a modal drawer. On first composition
 * it asks the model for app config and an update check, then hands the launch intent's extras to
 * the model once. Later effects react to update results, notification payloads and pending chat
 * requests by opening a dialog or navigating. Lifecycle and network observers are tied to this
 * composition through disposable effects.
 */
package com.evleria.dreamcode

import android.app.Activity
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evleria.dreamcode.presentation.MainViewModel

@Composable
fun AudioShopApp(model: MainViewModel = viewModel()) {
    val context = LocalContext.current
    val controller = rememberNavController()
    val backStackEntry by controller.currentBackStackEntryAsState()
    // Before the graph has an entry this is null, so every `== true` check below gives false:
    // drawer gestures stay enabled and the bottom bar is hidden.
    val currentRoute = backStackEntry?.destination?.route
    // Full-screen routes close the drawer and disable its gestures
    val isFullScreenRoute =
        currentRoute?.contains("LoginRoute") == true ||
            currentRoute?.contains("StoreWebViewRoute") == true ||
            currentRoute?.contains("VideoDetailRoute") == true
    // Matched by substring so that a route string carrying arguments or a prefix still shows the
    // bottom bar.
    val showBottomBar =
        currentRoute?.contains("ProductsRoute") == true ||
            currentRoute?.contains("DownloadsRoute") == true ||
            currentRoute?.contains("ProfileRoute") == true ||
            currentRoute?.contains("HomeRoute") == true ||
            currentRoute?.contains("NewsListRoute") == true ||
            currentRoute?.contains("PodcastListRoute") == true ||
            currentRoute?.contains("ArticleListRoute") == true ||
            currentRoute?.contains("VideoListRoute") == true ||
            currentRoute?.contains("FavoritesRoute") == true

    // Remembered per controller, so the drawer and the content get the same lambda instance across
    // recompositions.
    val onSelectItem: (Any) -> Unit = remember(controller) {
        { route -> navigateWithRestore(controller, route) }
    }
    // Held as states: the bottom bar and mini player read them where they are drawn.
    val showMiniPlayer = model.showMiniPlayer.collectAsState()
    val miniPlayerPlaying = model.isPlaying.collectAsState()
    val miniPlayerTitle = model.lastPlayedTitle.collectAsState()
    val miniPlayerSubtitle = model.lastPlayedSubtitle.collectAsState()
    val miniPlayerImage = model.lastPlayedImage.collectAsState()
    val lastPlayedProductId = model.lastPlayedProductId.collectAsState()
    val lastPlayedPodcastId = model.lastPlayedPodcastId.collectAsState()
    val showStoreButton = model.showStoreButton.collectAsState()
    val storeUrl = model.storeUrl.collectAsState()
    val storeTitle = model.storeTitle.collectAsState()
    val storeIconUrl = model.storeIconUrl.collectAsState()
    val textScale by model.textScale.collectAsState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    // The dialog flags live here and are passed down as MutableState, so both the drawer and the
    // content can set them. Plain remember means they reset when the activity is recreated.
    val showTextSettingsDialog = remember { mutableStateOf(false) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val updateInfo by model.updateInfo.collectAsState()
    val updateCheckDone by model.updateCheckDone.collectAsState()
    val updateAvailable by model.updateAvailable.collectAsState()
    val updateDownloading by model.updateDownloading.collectAsState()
    val updateProgress by model.updateDownloadProgress.collectAsState()
    val updateError by model.updateError.collectAsState()
    // Read through .value rather than a delegate, so only the current file is passed down.
    val updateFile = model.updateDownloadedFile.collectAsState().value
    val updateActionTriggered = remember { mutableStateOf(false) }

    // Keyed on the flag, so it runs only when the flag changes. Entering a full-screen route
    // closes the drawer, and leaving one does not reopen it.
    LaunchedEffect(isFullScreenRoute) {
        if (isFullScreenRoute) {
            drawerState.close()
        }
    }
    // Saved across recreation, so a recreated activity does not hand on the same launch extras again.
    var launchExtrasConsumed by rememberSaveable { mutableStateOf(false) }
    // Runs once when this composition starts. The flag is set even when the extras are null, so
    // after recreation consumeIntentExtras is skipped entirely.
    LaunchedEffect(Unit) {
        model.fetchAppConfig()
        model.checkForAppUpdate()
        val args = (context as? Activity)?.intent?.extras
        if (!launchExtrasConsumed) model.consumeIntentExtras(args)
        launchExtrasConsumed = true
    }
    // Re-runs whenever either key changes. Because showUpdateDialog is not saved, a recreated
    // activity shows the dialog again while an update is still available and no action is under
    // way.
    LaunchedEffect(updateCheckDone, updateAvailable) {
        if (
            updateCheckDone &&
            updateAvailable &&
            !updateActionTriggered.value
        ) {
            showUpdateDialog.value = true
        }
    }

    val notificationPayload by model.notificationDetail.collectAsState()
    // The payload is not cleared here, so navigation repeats only when a different payload
    // arrives. Single-top stops duplicate detail screens from stacking.
    // The one already opened is saved across recreation, so a recreated activity does not open it again.
    var openedPayload by rememberSaveable { mutableStateOf(0) }
    LaunchedEffect(notificationPayload) {
        // Payloads are compared by hashCode. For example, a new payload whose hash equals the
        // saved value is treated as already opened and does not navigate.
        if (notificationPayload != null && notificationPayload.hashCode() != openedPayload) {
            openedPayload = notificationPayload.hashCode()
            controller.navigate(NotificationDetailRoute) {
                launchSingleTop = true
            }
        }
    }

    val pendingChatProductId by model.pendingChatProductId.collectAsState()
    LaunchedEffect(pendingChatProductId) {
        // Consuming the id after navigating lets the flow return to null. A later request for the
        // same product then changes the key again and opens the chat anew.
        pendingChatProductId?.let { productId ->
            controller.navigate(ChatRoute(productId)) {
                launchSingleTop = true
            }
            model.consumePendingChatProduct()
        }
    }

    val activeChatProductId by model.activeChatProductId.collectAsState()

    // Keyed on the flag as well, so whenever no download is running the flag is cleared as soon as
    // it is set. It stays true only while updateDownloading is true.
    LaunchedEffect(updateDownloading, updateActionTriggered.value) {
        if (!updateDownloading) {
            updateActionTriggered.value = false
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lambda's last expression must be a DisposableEffectResult, so observeLifecycle supplies
    // the disposal. Keying on the owner re-registers if the owner changes.
    DisposableEffect(lifecycleOwner) {
        observeLifecycle(lifecycleOwner, model)
    }
    // Keyed on Unit, so it registers once for this composition with the context captured at that
    // point.
    DisposableEffect(Unit) {
        registerNetworkCallback(context, model)
    }

    // Drawer gestures are disabled on full-screen routes, which together with the close effect
    // above keeps the drawer shut there.
    ModalNavigationDrawer(
        drawerContent = {
            audioShopDrawerSheet(
                currentRoute,
                coroutineScope,
                drawerState,
                onSelectItem,
                model,
                showTextSettingsDialog,
                showUpdateDialog
            )
        },
        drawerState = drawerState,
        gesturesEnabled = !isFullScreenRoute
    ) {
        // Most values are passed as State objects rather than their current values, so reads
        // happen inside AppScreenContent and changes recompose there.
        AppScreenContent(
            model,
            updateFile,
            updateDownloading,
            controller,
            showTextSettingsDialog,
            textScale,
            showUpdateDialog,
            updateInfo,
            updateCheckDone,
            updateAvailable,
            updateProgress,
            updateError,
            updateActionTriggered,
            showBottomBar,
            currentRoute,
            lastPlayedProductId,
            lastPlayedPodcastId,
            onSelectItem,
            storeTitle,
            showMiniPlayer,
            miniPlayerTitle,
            miniPlayerSubtitle,
            miniPlayerImage,
            miniPlayerPlaying,
            showStoreButton,
            storeUrl,
            storeIconUrl,
            coroutineScope,
            drawerState,
            context,
            activeChatProductId
        )
    }
}
