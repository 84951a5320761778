package com.evleria.dreamcode

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.NotificationDetailScreen
import com.evleria.dreamcode.presentation.NotificationsScreen
import com.evleria.dreamcode.service.AppState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The notification inbox and detail destinations, and the in-app push popup.
internal fun NavGraphBuilder.notificationDestinations(model: MainViewModel, navController: NavHostController) {
    composable<NotificationDetailRoute> {
        val payload by model.notificationDetail.collectAsState()
        NotificationDetailScreen(payload, { navController.popBackStack() })
    }
    composable<NotificationsRoute> {
        val notifications by model.notifications.collectAsState()
        val scope = rememberCoroutineScope()
        NotificationsScreen(
            notifications,
            { item ->
                model.openStoredNotification(item)
                // The detail route carries no arguments. It shows model.notificationDetail, so
                // openStoredNotification must run before this navigate.
                navController.navigate(NotificationDetailRoute)
            },
            { navController.popBackStack() },
            { scope.launch { MarkAllNotificationsReadAction(model)() } },
        )
    }
}

@Composable
internal fun InAppPushPopup(
    activeChatProductId: Int?,
    onOpenProduct: (Int) -> Unit,
) {
    val context = LocalContext.current
    val push by AppState.inAppPush.collectAsState()
    // With no pending push, nothing is composed and no timer runs.
    val currentPush = push ?: return
    // A push for the product already on screen is dropped at once; any other closes itself after six seconds.
    LaunchedEffect(currentPush, activeChatProductId) {
        // activeChatProductId is compared with the push's productId. When they match, the push is consumed
        // without showing a dialog.
        if (activeChatProductId != null && activeChatProductId == currentPush.productId) {
            AppState.consumePush()
        } else {
            // The timer restarts whenever the push or activeChatProductId changes, because both are effect
            // keys.
            delay(6_000L)
            AppState.consumePush()
        }
    }
    // Repeats the effect's check so the dialog is not drawn for the frame before the effect
    // consumes the push.
    if (activeChatProductId != null && activeChatProductId == currentPush.productId) {
        return
    }
    // Every exit path consumes the push: outside tap, Close, Open, or the timer. None of them
    // leaves it pending in AppState.
    AlertDialog(
        onDismissRequest = { AppState.consumePush() },
        confirmButton = {
            TextButton(
                onClick = {
                    currentPush.productId?.let(onOpenProduct)
                        ?: currentPush.actionUrl?.takeIf(String::isNotBlank)?.let { actionUrl ->
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)))
                        }
                    AppState.consumePush()
                },
            ) {
                // The label says what the button opens: the chat, the link, or nothing.
                inAppPushButtonLabel(currentPush)
            }
        },
        dismissButton = ComposableSingletonsMainActivity.closePushButton,
        title = { Text(currentPush.title, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                text = currentPush.body,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}
