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

private fun toggleArticleFavorite(model: MainViewModel, id: String, article: Article, articleId: Int) {
    model.toggleFavorite(FavoriteItem(id, "article", article.title, article.imageUrl, articleId))
}

// Opens the player when the id belongs to a known product, otherwise opens the link externally
private fun openArticleLink(
    model: MainViewModel,
    controller: NavHostController,
    context: Context,
    productId: Int,
    link: String
) {
    // Playback needs a positive id that matches an already loaded product. Otherwise the link is
    // handed to an external app, and a blank link does nothing.
    if (productId > 0 && model.products.value.any { it.id == productId }) {
        model.loadTracks(productId)
        controller.navigate(PlayerRoute(productId))
        return
    }
    if (link.isNotBlank()) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

private fun openArticleDetail(model: MainViewModel, controller: NavHostController, articleId: Int) {
    model.ensureArticleLoaded(articleId)
    controller.navigate(ArticleDetailRoute(articleId))
}

private fun navigateBack(controller: NavHostController) {
    controller.popBackStack()
}

private fun selectCategory(model: MainViewModel, id: Int) {
    model.selectProductCategory(id)
}

private fun clearProductError(model: MainViewModel) {
    model.clearProductError()
}

private fun retryAllProducts(model: MainViewModel) {
    model.loadAllProducts()
}

private fun openSettings(controller: NavHostController) {
    controller.navigate(SettingsRoute) {
        launchSingleTop = true
    }
}

private fun openProduct(controller: NavHostController, model: MainViewModel, state: State<Int>, product: Product) {
    // Only tab 1 opens the detail screen. Any other tab value adds the product to the cart
    // directly.
    if (state.value == 1) {
        controller.navigate(ProductDetailRoute(product.id))
    } else {
        model.addToCart(product)
    }
}

private fun openProductDetail(controller: NavHostController, product: Product) {
    controller.navigate(ProductDetailRoute(product.id))
}

private fun addProductToCart(model: MainViewModel, controller: NavHostController, product: Product) {
    model.addToCart(product)
    // launchSingleTop keeps repeated adds from stacking several cart screens.
    controller.navigate(CartRoute) { launchSingleTop = true }
}

private fun toggleFavoriteProduct(model: MainViewModel, product: Product) {
    // Product favorites are keyed as "shop_" plus the product id, so product 42 becomes "shop_42".
    val favorite = FavoriteItem(
        "shop_${product.id}",
        "product",
        product.name,
        product.imageUrl,
        product.id
    )
    model.toggleFavorite(favorite)
}

private fun refreshProducts(model: MainViewModel) {
    model.fetchProducts()
    model.fetchCategories()
}

/**
 * Data is loaded only when it is missing, so returning to tab 1 reuses what is cached. Tab 0
 * clears the model's category filter, and other tab values do nothing.
 */
private fun syncTabProducts(model: MainViewModel, productsTabState: State<Int>, allProductsState: State<List<Product>>) {
    val tab = productsTabState.value
    when (tab) {
        1 -> {
            if (allProductsState.value.isEmpty()) {
                model.loadAllProducts()
            }
            if (model.productCategories.value.isEmpty()) {
                model.fetchCategories()
            }
        }
        0 -> model.selectProductCategory(null)
    }
}

/**
 * Unlike the tab sync, this always reloads all products and categories.
 */
private fun selectTab(model: MainViewModel, productsTabState: State<Int>) {
    val tab = productsTabState.value
    when (tab) {
        1 -> {
            model.loadAllProducts()
            model.fetchCategories()
        }
        0 -> model.selectProductCategory(null)
    }
}

@Suppress("UNUSED_PARAMETER")
@Composable

private fun AnimatedContentScope.ProductsRoute(
    model: MainViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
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
    // This local filter is separate from the category passed to the model through onCategoryClick.
    var selectedCategoryId by remember { mutableStateOf<Int?>(null) }
    val productsError by model.productsError.collectAsState()

    // Load all products data when tab changes
    LaunchedEffect(productsTab) {
        // Each call wraps the current values in fresh states, so the sync sees the product list as
        // it was when the tab changed. Later list updates do not rerun it, because the effect is
        // keyed only on the tab.
        syncTabProducts(model, productsTabState = mutableStateOf(productsTab), allProductsState = mutableStateOf(allProducts))
    }

    // Refresh when screen resumes
    DisposableEffect(entry) {
        // If the entry is already resumed when the observer is added, ON_RESUME is delivered at
        // once, so products are fetched on first display too.
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.fetchProducts()
            }
        }
        entry.lifecycle.addObserver(obs)
        // Removing the observer stops a disposed screen from refetching on later resumes.
        onDispose { entry.lifecycle.removeObserver(obs) }
    }

    // When a category is selected, products with null categoryIds are dropped. A null selection
    // shows every product.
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
        onRefresh = { refreshProducts(model) },
        onProductsTabChange = { selectTab(model, productsTabState = mutableStateOf(productsTab)) },
        onSettingsClick = { openSettings(controller) },
        onProductClick = { p -> openProduct(controller, model, mutableStateOf(productsTab), p) },
        onAddToCart = { p -> addProductToCart(model, controller, p) },
        onToggleFavorite = { p -> toggleFavoriteProduct(model, p) },
        error = productsError,
        onClearError = { clearProductError(model) },
        allProducts = allProducts
            .let { all -> selectedCategoryId?.let { cid -> all.filter { it.categoryIds?.contains(cid) == true }} ?: all },
        isAllProductsLoading = allProductsLoading,
        allProductsError = allProductsError,
        onAllProductsRetry = { retryAllProducts(model) },
        tab = productsTab,
        onCategoryClick = { cid -> selectCategory(model, cid) },
        onProductDetails = { p -> openProductDetail(controller, p) }
    )
}
