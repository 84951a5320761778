/*
 * Connects the profile, consultation list and chat screens to MainViewModel state for navigation.
 * Each destination turns the model's state flows into Compose state so the screen recomposes on
 * every change, and starts loader, refresher, opener or poller objects in effects when it enters
 * composition. Screen callbacks become navigation calls or model calls. Choosing a consultation
 * puts its id into ChatRoute, and ChatDestination reads it back from its back stack entry.
 */
package com.evleria.dreamcode

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.evleria.dreamcode.presentation.ChatScreen
import com.evleria.dreamcode.presentation.ConsultationsScreen
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.ProfileScreen

/**
 * Shows the current user and the unread consultation total, with routes to the consultations list,
 * back, or logout.
 */
@Composable
internal fun AnimatedContentScope.ProfileDestination(model: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    // Reading through the delegate subscribes this composable, so a change to the current user
    // recomposes the profile.
    val userState by model.currentUser.collectAsState()
    // The unread count below comes from the consultations, so the profile loads them.
    LaunchedEffect(Unit) { ConsultationsLoader(model).execute() }
    ProfileScreen(
        user = userState,
        unreadConsultations = model.totalConsultationUnread.collectAsState().value,
        goConsultations = { navController.navigate(ConsultationsRoute) },
        goBack = { navController.popBackStack() },
        logout = {
            model.logout()
            navController.navigate(LoginRoute) {
                // Inclusive popUpTo of the graph removes every screen, so pressing back on the
                // login screen cannot return to signed-in screens.
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    )
}

/**
 * Feeds the list, loading flag and error to the screen, and refreshes on every entry into
 * composition, including on returning from a chat.
 */
@Composable
internal fun AnimatedContentScope.ConsultationsDestination(model: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    val consultations by model.consultations.collectAsState()
    val consultationsLoading by model.consultationsLoading.collectAsState()
    val consultationsError by model.consultationsError.collectAsState()
    // The Unit key runs the refresh once for each time this destination is composed, not on every
    // recomposition.
    LaunchedEffect(Unit) { ConsultationsRefresher(model).execute() }
    ConsultationsScreen(
        consultations = consultations,
        isLoading = consultationsLoading,
        error = consultationsError,
        goBack = { navController.popBackStack() },
        openConsultation = { navController.navigate(ChatRoute(it.id)) }
    )
}

@Composable
internal fun AnimatedContentScope.ChatDestination(model: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    // Decodes the typed route arguments stored in this back stack entry; productId from here is
    // used by every effect and send callback below.
    val route: ChatRoute = entry.toRoute()
    val chatProduct by model.chatProduct.collectAsState()
    val chatMessages by model.chatMessages.collectAsState()
    val chatActive by model.chatActive.collectAsState()
    val chatRemainingDays by model.chatRemainingDays.collectAsState()
    val chatLoading by model.chatLoading.collectAsState()
    val chatSending by model.chatSending.collectAsState()
    val chatError by model.chatError.collectAsState()

    // Keyed on Unit, the opener runs once when the chat is composed and does not restart if the
    // poller does.
    LaunchedEffect(Unit) { ChatOpener(model, route.productId).execute() }
    // Keyed on the product id, so it polls from the first composition on and starts again whenever
    // the id changes.
    LaunchedEffect(route.productId) { ChatPoller(model, route.productId).execute() }
    // A DisposableEffect block must return an onDispose result, so the helper is given this scope
    // to build it.
    DisposableEffect(Unit) {
        // Runs when the chat leaves composition and marks it read; the id is captured from this
        // entry.
        markChatReadOnDispose(model, route.productId, this)
    }

    // Both send callbacks pass the route's productId, so messages go to the chat this entry was
    // opened for.
    ChatScreen(
        product = chatProduct,
        messages = chatMessages,
        isActive = chatActive,
        remainingDays = chatRemainingDays,
        isLoading = chatLoading,
        isSending = chatSending,
        error = chatError,
        onBack = { navController.popBackStack() },
        onSendText = { model.sendChatText(route.productId, it) },
        onSendMedia = { type, file, text -> model.sendChatMedia(route.productId, type, file, text) }
    )
}
