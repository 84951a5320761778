@file:JvmName("MainActivityKt")

package com.evleria.dreamcode

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.evleria.dreamcode.presentation.MainViewModel
import kotlinx.coroutines.CoroutineScope

// Registers every route of the app on the nav graph, each with its screen content.
private fun NavGraphBuilder.appNavGraph(
    model: MainViewModel,
    controller: NavHostController,
    scope: CoroutineScope,
    state: DrawerState,
    onNavigate: (Any) -> Unit,
    context: Context,
) {
    // Each destination is keyed by its route type. Here it is that destination's
    // NavBackStackEntry, handed to the screen unchanged.
    composable<LoginRoute> {
        loginScreen(model, controller, it)
    }
    // Home is the only screen given the drawer state, the coroutine scope and onNavigate. Every
    // other screen navigates through the controller alone.
    composable<HomeRoute> {
        homeScreen(model, scope, state, controller, onNavigate, it)
    }

    composable<NewsListRoute> {
        newsListScreen(model, controller, it)
    }

    composable<PodcastListRoute> {
        podcastListScreen(model, controller, it)
    }

    composable<ArticleListRoute> {
        articleListScreen(model, controller, it)
    }

    composable<VideoListRoute> {
        videoListScreen(model, controller, it)
    }

    composable<PodcastDetailRoute> {
        podcastDetailScreen(model, controller, it)
    }

    composable<VideoDetailRoute> {
        videoDetailScreen(model, controller, it)
    }

    // News detail, article detail and payment gateways are the only screens that receive the
    // context.
    composable<NewsDetailRoute> {
        newsDetailScreen(model, controller, context, it)
    }

    composable<ArticleDetailRoute> {
        articleDetailScreen(model, controller, context, it)
    }

    composable<ProductsRoute> {
        productsScreen(model, controller, it)
    }

    composable<DownloadsRoute> {
        downloadsScreen(model, controller, it)
    }

    composable<FavoritesRoute> {
        favoritesScreen(model, controller, it)
    }

    composable<ProfileRoute> {
        profileScreen(model, controller, it)
    }

    composable<ConsultationsRoute> {
        consultationsScreen(model, controller, it)
    }

    composable<ChatRoute> {
        chatScreen(model, controller, it)
    }

    // The store web view takes no view model, only the controller and the back stack entry.
    composable<StoreWebViewRoute> {
        storeWebViewScreen(controller, it)
    }

    composable<CourseDetailRoute> {
        courseDetailScreen(model, controller, it)
    }

    composable<PaymentGatewaysRoute> {
        paymentGatewaysScreen(model, context, controller, it)
    }

    composable<PlayerRoute> {
        playerScreen(model, controller, it)
    }

    composable<NotificationDetailRoute> {
        notificationDetailScreen(model, controller, it)
    }

    composable<NotificationsRoute> {
        notificationsScreen(model, controller, it)
    }
}
