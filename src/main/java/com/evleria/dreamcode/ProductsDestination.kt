/*
 * Shows the products destination by collecting the view model's state flows into Compose state and
 * passing them, with callbacks, to ProductsScreen. A tab change runs a products refresher, and
 * each resume of the back stack entry calls fetchProducts again. A category choice held only in
 * this composition filters both product lists before they reach the screen. Callbacks go to helper
 * functions or navigate through the controller.
 */
package com.evleria.dreamcode

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.presentation.ProductsScreen

/**
 * Must be called inside an AnimatedContentScope, such as a navigation destination's content. Any
 * emission from the collected flows recomposes the whole body.
 */
@Suppress("UNUSED_PARAMETER")
@Composable

internal fun AnimatedContentScope.ProductsDestination(
    model: MainViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // collectAsState with no initial value only accepts a StateFlow, so each of these values
    // starts at the flow's current value rather than a placeholder.
    val products by model.products.collectAsState()
    val favorites by model.favorites.collectAsState()
    val productsLoading by model.isProductsLoading.collectAsState()
    val user by model.currentUser.collectAsState()
    val nowPlayingTitle by model.lastPlayedTitle.collectAsState()
    val nowPlayingSubtitle by model.lastPlayedSubtitle.collectAsState()
    val nowPlayingImage by model.lastPlayedImage.collectAsState()
    val isPlaying by model.isPlaying.collectAsState()
    val productsTab by model.productsTab.collectAsState()
    val allProducts by model.allProducts.collectAsState()
    val allProductsLoading by model.isAllProductsLoading.collectAsState()
    val allProductsError by model.allProductsError.collectAsState()
    val categories by model.productCategories.collectAsState()
    // Null means no category filter. The choice is held with remember, so it is lost whenever this
    // destination leaves composition.
    var selectedCategoryId by remember { mutableStateOf<Int?>(null) }
    val productsError by model.productsError.collectAsState()

    // Load the tab's products when the tab changes
    LaunchedEffect(productsTab) {
        // Each call wraps the current values in fresh states, so the refresher sees the product
        // list as it was when the tab changed. Later list updates do not rerun it, because the
        // effect is keyed only on the tab.
        ProductsTabRefresher(model, productsTab = mutableStateOf(productsTab), allProducts = mutableStateOf(allProducts)).execute()
    }

    // Refresh when screen resumes
    DisposableEffect(entry) {
        // A newly added observer is brought up to the lifecycle's current state, so an already
        // resumed entry also gets ON_RESUME on first composition. That fetch runs alongside the
        // tab refresher above.
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.fetchProducts()
            }
        }
        entry.lifecycle.addObserver(obs)
        // Keying on entry removes the observer for an old entry and registers a new one, so a
        // stale entry cannot keep fetching.
        onDispose { entry.lifecycle.removeObserver(obs) }
    }

    // The category filter keeps a product only when categoryIds holds the chosen id. With id 3,
    // categoryIds [1, 3] is kept, while [2] or null is dropped. With no id, the list passes
    // through unchanged, and allProducts is filtered the same way. Callbacks that wrap productsTab
    // in mutableStateOf pass the tab value read at this composition.
    ProductsScreen(
        user = user,
        products = products
            .let { all -> selectedCategoryId?.let { cid -> all.filter { it.categoryIds?.contains(cid) == true }} ?: all },
        categories = categories,
        selectedCategoryId = selectedCategoryId,
        onCategorySelected = { id -> selectedCategoryId = id },
        isLoading = productsLoading,
        favorites = favorites,
        nowPlayingTitle = nowPlayingTitle,
        nowPlayingSubtitle = nowPlayingSubtitle,
        nowPlayingImage = nowPlayingImage,
        isPlaying = isPlaying,
        onRefresh = { onProductsRefresh(model, mutableStateOf(productsTab)) },
        onProductsTabChange = { i -> onProductsTabSelected(model, i) },
        onSettingsClick = { onNavigateToProfile(controller) },
        onPlayProduct = { p -> onProductClick(controller, model, mutableStateOf(productsTab), p) },
        onBuyCourse = { p -> onPaymentGateways(controller, p) },
        onToggleFavorite = { p -> onToggleFavoriteProduct(model, p) },
        error = productsError,
        onClearError = { onClearProductsError(model) },
        allProducts = allProducts
            .let { all -> selectedCategoryId?.let { cid -> all.filter { it.categoryIds?.contains(cid) == true }} ?: all },
        isAllProductsLoading = allProductsLoading,
        allProductsError = allProductsError,
        onAllProductsRetry = { onClearAllProductsError(model); model.fetchAllProducts() },
        tab = productsTab,
        onCategoryClick = { cid -> selectedCategoryId = cid },
        onProductDetails = { p -> controller.navigate(CourseDetailRoute(p.id)) }
    )
}
