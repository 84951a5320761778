/*
 * Builds the login and home destinations from MainViewModel flows. Login collects the login state
 * and, on each new value, lets LoginSuccessNavigator decide where to go next. The login screen's
 * callbacks call the model directly. Home collects its content flows, runs FetchHomeDataAction
 * once on entry, and turns clicks into route navigation.
 */
package com.evleria.dreamcode

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evleria.dreamcode.presentation.HomeScreen
import com.evleria.dreamcode.presentation.LoginScreen
import com.evleria.dreamcode.presentation.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("CyclomaticComplexMethod", "LongParameterList", "LongMethod")
@Composable
internal fun AnimatedContentScope.LoginDestination(
    model: MainViewModel,
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Reading loginState through the delegate recomposes this destination whenever the model emits
    // a new login state.
    val loginState by model.loginState.collectAsState()
    // Gives the navigator a State that always holds the newest login state, even if it changes
    // while the effect is still running.
    val loginStateHolder = rememberUpdatedState(loginState)
    // The code step of OtpSent is LoginScreen's own.
    // Keyed on the state, so navigation runs once for each new state value; a state equal to the
    // previous one does not trigger it again.
    LaunchedEffect(loginState) {
        // A new navigator is built for each state change, and execute() runs inside the effect's
        // coroutine.
        LoginSuccessNavigator(model, controller, loginStateHolder).execute()
    }
    // The method references are remembered per model, so LoginScreen gets the same callback
    // objects across recompositions unless the model changes.
    LoginScreen(
        state = loginState,
        onSendOtp = remember(model) { model::sendOtp },
        onVerifyOtp = remember(model) { model::verifyOtp },
        onLogin = remember(model) { model::login },
        onResetState = remember(model) { model::resetLoginState },
    )
}

/**
 * The menu click opens the drawer through the passed scope, because open() suspends for the drawer
 * animation.
 */
@Suppress("CyclomaticComplexMethod", "LongParameterList", "LongMethod")
@Composable
internal fun AnimatedContentScope.HomeDestination(
    model: MainViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    controller: NavHostController,
    navigate: (Any) -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    // Each delegated flow recomposes HomeScreen when it emits; until the fetch completes, the
    // screen shows whatever the model already holds.
    val banners by model.banners.collectAsState()
    val news by model.news.collectAsState()
    val podcasts by model.podcasts.collectAsState()
    val articles by model.articles.collectAsState()
    val videos by model.videos.collectAsState()
    val categories by model.podcastCategories.collectAsState()
    val newsCategories by model.newsCategories.collectAsState()
    val articleCategories by model.articleCategories.collectAsState()
    val videoCategories by model.videoCategories.collectAsState()

    // Loads once when this destination enters composition, not on every recomposition.
    LaunchedEffect(Unit) { FetchHomeDataAction(model)() }

    // Each callback is remembered and keyed on what it captures, so it is rebuilt only when those
    // change. Detail clicks put only the item id in the route.
    HomeScreen(
        banners = banners,
        news = news,
        podcasts = podcasts,
        articles = articles,
        videos = videos,
        onMenuClick =
            remember(scope, drawerState) {
                { scope.launch { drawerState.open() } }
            },
        onNotificationsClick = remember(controller) { { controller.navigate(NotificationsRoute) } },
        unreadNotifications =
            model.unreadNotificationCount
                .collectAsState()
                .value,
        onSeeAllNewsClick = remember(navigate) { { navigate(NewsListRoute) } },
        onSeeAllPodcastsClick = remember(navigate) { { navigate(PodcastListRoute) } },
        onSeeAllArticlesClick = remember(navigate) { { navigate(ArticleListRoute) } },
        onSeeAllVideosClick = remember(navigate) { { navigate(VideoListRoute) } },
        onSeeAllProductsClick =
            remember(model, navigate) {
                {
                    // Products open on their first tab
                    model.setProductsTab(0)
                    // The tab is set before navigating so the products screen opens on tab 0.
                    navigate(ProductsRoute)
                }
            },
        onNewsClick = remember(controller) { { news -> controller.navigate(NewsDetailRoute(news.id)) } },
        onPodcastClick = remember(controller) { { podcast -> controller.navigate(PodcastDetailRoute(podcast.id)) } },
        onArticleClick = remember(controller) { { article -> controller.openArticleDetail(article) } },
        onVideoClick = remember(controller) { { video -> controller.openVideoDetail(video) } },
    )
}
