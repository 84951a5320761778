/*
 * Renders the courses page, switching between two lists by the caller's tab index: the catalogue
 * and the user's purchased courses. From the tab it derives which list, loading flag, error and
 * reload callback to use, so the rest of the layout is written once for both. Under the tabs come
 * an optional now-playing strip, optional category chips, an optional error banner and a lazy
 * list. The list shows a loading row or an empty state only when it has no items. Each card is
 * drawn by ProductListItem, and formatPrice turns raw amounts into display text.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.Category
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.User

/**
 * Tab 0 lists the catalogue (allProducts, with prices and a buy button), tab 1 the user's
 * purchased courses (products, with a play button). The tab itself is owned by the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductsScreen(
    user: User?,
    products: List<Product>,
    categories: List<Category>,
    selectedCategoryId: Int?,
    onCategorySelected: (Int?) -> Unit,
    isLoading: Boolean,
    favorites: List<FavoriteItem>,
    nowPlayingTitle: String,
    nowPlayingSubtitle: String,
    nowPlayingImage: String,
    isPlaying: Boolean,
    onRefresh: () -> Unit,
    onProductsTabChange: (Int) -> Unit,
    onSettingsClick: () -> Unit,
    onPlayProduct: (Product) -> Unit,
    onBuyCourse: (Product) -> Unit,
    onToggleFavorite: (Product) -> Unit,
    error: String?,
    onClearError: () -> Unit,
    allProducts: List<Product>,
    isAllProductsLoading: Boolean,
    allProductsError: String?,
    onAllProductsRetry: () -> Unit,
    tab: Int,
    onCategoryClick: (Int) -> Unit,
    onProductDetails: (Product) -> Unit
) {
    // Tab labels, spacers, the loading row and the refresh and purchase button content are all
    // taken from this holder.
    val singletons = ComposableSingletonsProductsScreen
    // Only tab 1 means purchased; any other value, including 0, 2 or -1, shows the catalogue.
    val catalogue = tab != 1
    // These four values must switch together. Mixing them would show one list with the other
    // list's loading flag, error or retry.
    val items = if (catalogue) allProducts else products
    val loading = if (catalogue) isAllProductsLoading else isLoading
    val shownError = if (catalogue) allProductsError else error
    val reload = if (catalogue) onAllProductsRetry else onRefresh
    // A card tap opens the course page; the play button hands the product to onPlayProduct.
    val itemContent = ProductItemContent(items, favorites, onToggleFavorite, onProductDetails, onPlayProduct, tab, onBuyCourse)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("دوره‌ها", fontWeight = FontWeight.Bold)
                        // The greeting appears only when user is non-null; otherwise the title is
                        // the heading alone.
                        user?.let { Text("سلام ${it.name}", style = MaterialTheme.typography.bodySmall) }
                    }
                },
                actions = { IconButton(onClick = onSettingsClick) { Icon(Icons.Default.Settings, "تنظیمات") } }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The tab strip only reports taps through onProductsTabChange(0 or 1). The highlighted
            // tab changes only once the caller passes a new tab value back in.
            TabRow(selectedTabIndex = if (catalogue) 0 else 1) {
                Tab(selected = catalogue, onClick = { onProductsTabChange(0) }, text = singletons.availableCoursesText)
                Tab(selected = !catalogue, onClick = { onProductsTabChange(1) }, text = singletons.purchasedCoursesText)
            }
            // A blank title hides the whole strip. A blank subtitle still shows the title followed
            // by the dash.
            if (nowPlayingTitle.isNotBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = nowPlayingImage,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "$nowPlayingTitle — $nowPlayingSubtitle",
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The equaliser icon marks active playback; while paused the strip stays
                    // without it.
                    if (isPlaying) Icon(Icons.Default.GraphicEq, "در حال پخش", tint = Color(0xFF0A6B8D))
                }
            }
            // With no categories the chip row is omitted entirely, including the all-categories
            // chip.
            if (categories.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        // This chip is selected exactly when no category is chosen, and tapping it
                        // sends null to clear the filter.
                        FilterChip(selected = selectedCategoryId == null, onClick = { onCategorySelected(null) }, label = { Text("همه") })
                    }
                    // Chips are keyed by category id, so LazyRow throws if two categories share an
                    // id. A tap calls onCategorySelected first and then onCategoryClick with the
                    // same id.
                    items(categories, key = { it.id }) { category ->
                        FilterChip(
                            selected = selectedCategoryId == category.id,
                            onClick = {
                                onCategorySelected(category.id)
                                onCategoryClick(category.id)
                            },
                            label = { Text(category.name) }
                        )
                    }
                }
            }
            // The banner shows whichever error belongs to the current tab; a null error hides it.
            shownError?.let { message ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFEF2F2)
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(message, modifier = Modifier.weight(1f), color = Color(0xFFDC2626))
                        // The dismiss button appears only on the purchased tab, because
                        // onClearError clears the purchased-list error and the catalogue has no
                        // matching callback.
                        if (!catalogue) TextButton(onClick = onClearError) { Text("بستن") }
                        // Retry calls reload, which is onAllProductsRetry on the catalogue tab and
                        // onRefresh on the purchased tab.
                        OutlinedButton(onClick = reload, content = singletons.refreshButtonContent)
                    }
                }
            }
            // weight(1f) gives the list whatever height remains below the tabs, strip, chips and
            // banner, and lets it scroll inside that space.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item(content = singletons.spacerSmall)
                // The loading row appears only when the list is empty, so a reload over existing
                // items keeps them visible with no indicator.
                if (loading && items.isEmpty()) item(content = singletons.loadingItem)
                // The empty state needs three things: not loading, no items and no error. This way
                // an error banner and the empty message never appear together.
                if (!loading && items.isEmpty() && shownError == null) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                if (catalogue) "دوره‌ای یافت نشد" else "هنوز دوره‌ای خریداری نکرده‌اید",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            OutlinedButton(onClick = reload, content = singletons.refreshButtonContent)
                        }
                    }
                }
                // Rows are addressed by index. ProductsItemKeyByIndex receives items and a lambda
                // that turns a product's id into a string, so the key stays tied to the product
                // rather than its position. Each row then delegates to itemContent with its item
                // scope and index.
                items(
                    count = items.size,
                    key = ProductsItemKeyByIndex({ it.id.toString() }, items),
                    contentType = ProductsItemContentTypeByIndex(ProductsItemsDefaultContentType, items)
                ) { index -> itemContent(this, index) }
                // Spacer rows at both ends of the list give the first and last cards extra
                // breathing room.
                item(content = singletons.spacerLarge)
            }
        }
    }
}

/**
 * One course card: image, title, length, and either the price with a buy button (catalogue) or a
 * play button (purchased).
 */
@Composable
fun ProductListItem(
    product: Product,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onItemClick: () -> Unit,
    onPlayClick: () -> Unit,
    onBuyCourse: () -> Unit,
    isShowPrice: Boolean
) {
    // Tapping anywhere on the card calls onItemClick. The favourite, buy and play buttons inside
    // handle their own taps instead.
    ElevatedCard(
        onClick = onItemClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = product.featuredImage,
                contentDescription = product.title,
                modifier = Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(product.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Lesson count and duration are joined with a bullet, and a null count or blank
                // duration is dropped. For example, 12 lessons and "3h" give "12 جلسه • 3h"; with
                // neither, the line is omitted.
                val info = listOfNotNull(
                    product.lessonsCount?.let { "$it جلسه" },
                    product.duration?.takeIf { it.isNotBlank() }
                ).joinToString(" • ")
                if (info.isNotEmpty()) {
                    Text(info, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // isShowPrice switches the card between catalogue mode, with price and buy button,
                // and purchased mode, with play button only.
                if (isShowPrice) {
                    // price falls back to regularPrice when there is no sale price. In that case
                    // the two are equal and no struck-through price is shown.
                    val price = product.price ?: product.regularPrice
                    // The old price is struck through only if it exists, differs from the shown
                    // price and is not the text "0". For example, regular "450000" with price
                    // "300000" shows 450,000 crossed out above 300,000.
                    if (product.regularPrice != null && product.regularPrice != price && product.regularPrice != "0") {
                        Text(
                            formatPrice(product.regularPrice, product.currency),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textDecoration = TextDecoration.LineThrough
                        )
                    }
                    // A missing price on both fields still renders, because formatPrice treats
                    // null as zero.
                    Text(formatPrice(price, product.currency), color = Color(0xFF0A6B8D), fontWeight = FontWeight.Bold)
                }
            }
            // The favourite heart sits above the action button, so it shows in both modes.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        "علاقه‌مندی",
                        tint = if (isFavorite) Color(0xFFE11D48) else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (isShowPrice) {
                    Button(
                        onClick = onBuyCourse,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0A6B8D)),
                        content = ComposableSingletonsProductsScreen.purchaseButtonContent
                    )
                } else {
                    FilledIconButton(
                        onClick = onPlayClick,
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFF0A6B8D))
                    ) { Icon(Icons.Default.PlayArrow, "پخش", tint = Color.White) }
                }
            }
        }
    }
}

/** "450000" with currency IRT gives "450,000 تومان"; zero or no price reads as free. */
internal fun formatPrice(amount: Any?, currency: String?): String {
    // Anything whose text form does not parse as a number counts as 0.0. That covers null, "abc"
    // and "".
    val value = amount?.toString()?.toDoubleOrNull() ?: 0.0
    // Zero and negative amounts both return the free label.
    if (value <= 0.0) return "رایگان"
    // The value is truncated to a whole number ("1999.9" becomes 1 999) and grouped using the
    // default locale's separator. Only "IRR" picks the rial word; every other currency, and null,
    // gets toman.
    return "%,d %s".format(value.toLong(), if (currency == "IRR") "ریال" else "تومان")
}
