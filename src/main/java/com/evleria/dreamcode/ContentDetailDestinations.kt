/*
 * Registers three typed detail destinations on a navigation graph. Each one decodes its id from
 * the back stack entry, collects its content list and the favorites from the shared view model,
 * and finds the item by id. The screen is drawn only once that item is in the list. Favorites use
 * a type prefix plus the id as their key, and the same string both tests membership and builds the
 * toggled item. News and article link clicks open the in-app player for product ids the view model
 * currently lists, and otherwise hand the link to an external viewer.
 */
package com.evleria.dreamcode

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.presentation.ContentDetailScreen
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.VideoDetailScreen

// Detail destinations for videos, news and articles, with their favorite and link handlers.
fun NavGraphBuilder.contentDetailDestinations(
    navController: NavHostController,
    viewModel: MainViewModel,
    context: Context
) {
    // toRoute rebuilds the typed route object from the entry's arguments, so the id arrives with
    // the type the route declares.
    composable<VideoDetailRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<VideoDetailRoute>()
        val videoId = route.id

        // collectAsState recomposes this destination on every emission, so a list that fills after
        // navigation makes the screen appear without re-navigating.
        val videos by viewModel.videos.collectAsState()
        val favorites by viewModel.favorites.collectAsState()

        val video = videos.find { it.id == videoId }

        // An id not in the current list renders nothing at all, leaving an empty destination until
        // a matching video arrives.
        if (video != null) {
            // For id 42 the key is "video_42", which must equal the FavoriteItem id built below or
            // toggling would never flip this flag.
            val isFavorite = favorites.any { it.id == "video_$videoId" }
            // The pay callback pushes the payment route with the id the screen supplies, keeping
            // this entry on the back stack.
            VideoDetailScreen(
                video = video,
                isFavorite = isFavorite,
                onToggleFavorite = {
                    viewModel.toggleFavorite(
                        FavoriteItem(
                            id = "video_$videoId",
                            type = "video",
                            title = video.title,
                            imageUrl = video.imageUrl,
                            itemId = videoId
                        )
                    )
                },
                onBack = { navController.popBackStack() },
                onPay = { pid -> navController.navigate(PaymentGatewaysRoute(pid)) }
            )
        }
    }

    composable<NewsDetailRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<NewsDetailRoute>()
        val newsId = route.id

        val newsList by viewModel.news.collectAsState()
        val favorites by viewModel.favorites.collectAsState()

        val news = newsList.find { it.id == newsId }

        if (news != null) {
            val isFavorite = favorites.any { it.id == "news_$newsId" }
            // The body falls back to the excerpt when full content is null.
            ContentDetailScreen(
                title = news.title,
                imageUrl = news.imageUrl,
                htmlContent = news.content ?: news.excerpt,
                date = news.date,
                isFavorite = isFavorite,
                onToggleFavorite = {
                    viewModel.toggleFavorite(
                        FavoriteItem(
                            id = "news_$newsId",
                            type = "news",
                            title = news.title,
                            imageUrl = news.imageUrl,
                            itemId = newsId
                        )
                    )
                },
                onLinkClicked = { pid, link ->
                    // Known products open in the internal player, anything else as an external link
                    if (pid > 0 && viewModel.products.value.any { it.id == pid }) {
                        // Tracks are requested before the player route is pushed.
                        viewModel.loadTracks(pid)
                        navController.navigate(PlayerRoute(pid))
                    } else if (link.isNotBlank()) {
                        // startActivity throws ActivityNotFoundException when no app can handle
                        // the URI; the catch logs it and leaves the user on this screen.
                        try {
                            // Uri.parse does not validate, so a malformed link only fails at
                            // startActivity.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }
    }

    composable<ArticleDetailRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<ArticleDetailRoute>()
        val articleId = route.id

        val articles by viewModel.articles.collectAsState()
        val favorites by viewModel.favorites.collectAsState()

        val article = articles.find { it.id == articleId }

        // Keyed by articleId, the effect runs once per id, restarts if the id changes and is
        // cancelled when the destination leaves composition. It runs even while the article is
        // missing from the list.
        LaunchedEffect(articleId) {
            EnsureArticleLoader(viewModel, articleId).execute()
        }

        if (article != null) {
            // Article 7 is keyed "article_7", separate from a news or video item with the same
            // numeric id.
            val isFavorite = favorites.any { it.id == "article_$articleId" }
            // Similar-item clicks go straight to the player route with the given id, without the
            // product check or loadTracks call used for links.
            ContentDetailScreen(
                title = article.title,
                imageUrl = article.imageUrl,
                htmlContent = article.content ?: article.excerpt,
                date = article.date,
                isFavorite = isFavorite,
                onToggleFavorite = {
                    viewModel.toggleFavorite(
                        FavoriteItem(
                            id = "article_$articleId",
                            type = "article",
                            title = article.title,
                            imageUrl = article.imageUrl,
                            itemId = articleId
                        )
                    )
                },
                onLinkClicked = { pid, link ->
                    if (pid > 0 && viewModel.products.value.any { it.id == pid }) {
                        // The products list is read once at click time, not collected, so only ids
                        // already loaded and greater than zero take the player path.
                        viewModel.loadTracks(pid)
                        navController.navigate(PlayerRoute(pid))
                    } else if (link.isNotBlank()) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                },
                onSimilarClicked = { pid -> navController.navigate(PlayerRoute(pid)) },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
