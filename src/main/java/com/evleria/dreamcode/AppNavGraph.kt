/*
 * Builds the app's navigation graph as an extension on NavGraphBuilder, mapping each typed route
 * class to the composable that renders it. The shared view model and nav controller, plus the
 * coroutine scope, drawer state and context where needed, are passed down so the screens work on
 * one model instance. Helper functions register the detail and notification routes in place.
 */
package com.evleria.dreamcode

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.evleria.dreamcode.presentation.MainViewModel
import kotlinx.coroutines.CoroutineScope

// Registers every route of the app on the nav graph, each with its screen content.
internal fun NavGraphBuilder.appNavGraph(
    model: MainViewModel,
    controller: NavHostController,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onNavigate: (Any) -> Unit,
    context: Context,
) {
    // Each lambda's it is the NavBackStackEntry, from which a destination can read its typed route
    // arguments.
    composable<LoginRoute> {
        LoginDestination(model, controller, it)
    }
    // Only Home receives the caller's scope, drawer state and onNavigate callback.
    composable<HomeRoute> {
        HomeDestination(model, scope, drawerState, controller, onNavigate, it)
    }

    composable<NewsListRoute> {
        NewsDestination(model, controller, it)
    }

    composable<PodcastListRoute> {
        PodcastDestination(model, controller, it)
    }

    composable<ArticleListRoute> {
        ArticleDestination(model, controller, it)
    }

    composable<VideoListRoute> {
        // Here this is the entry's AnimatedContentScope, passed on to the screens that accept it
        // (video, downloads, favorites and player).
        VideoDestination(model, controller, this, it)
    }

    // The podcast, video, news and article details register their own destinations.
    podcastDetailDestination(model, controller)

    contentDetailDestinations(controller, model, context)

    composable<ProductsRoute> {
        ProductsDestination(model, controller, it)
    }

    composable<DownloadsRoute> {
        DownloadsDestination(model, controller, this, it)
    }

    composable<FavoritesRoute> {
        FavoritesDestination(model, controller, this, it)
    }

    composable<ProfileRoute> {
        ProfileDestination(model, controller, it)
    }

    composable<ConsultationsRoute> {
        ConsultationsDestination(model, controller, it)
    }

    composable<ChatRoute> {
        ChatDestination(model, controller, it)
    }

    composable<StoreWebViewRoute> {
        StoreWebViewDestination(controller, it)
    }

    composable<CourseDetailRoute> {
        CourseDetailDestination(model, controller, it)
    }

    composable<PaymentGatewaysRoute> {
        PaymentGatewaysDestination(model, context, controller, it)
    }

    composable<PlayerRoute> {
        PlayerRouteContent(model, controller, this, it)
    }

    // A route reached through the controller must be registered in this builder; navigating to a
    // route that was never registered throws at runtime.
    notificationDestinations(model, controller)
}
