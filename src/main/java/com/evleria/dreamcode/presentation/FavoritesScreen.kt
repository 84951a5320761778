/*
 * Shows the saved items in a Scaffold whose top bar has a title and a back button calling onBack;
 * both come from ComposableSingletonsListsScreens. The body is one LazyColumn: a top spacer item,
 * one row per favourite, then a bottom spacer item. Each row is keyed by its FavoriteItem id and
 * every row has a null content type. FavoritesItemContent draws each row from the same list and
 * index, and wires the open and toggle callbacks.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evleria.dreamcode.domain.model.FavoriteItem

/**
 * The saved items as cards: tapping one opens it, its delete button takes it out of the favourites.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    favorites: List<FavoriteItem>,
    onBack: () -> Unit,
    onOpenItem: (FavoriteItem) -> Unit,
    onToggleFavorite: (FavoriteItem) -> Unit
) {
    // The Scaffold's inner padding is applied to the list, so the first rows start below the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsListsScreens.favoritesTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsListsScreens.favoritesBackIcon) }
            )
        },
        containerColor = Color(0xFFF8FAFC)
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = ComposableSingletonsListsScreens.favoritesTopSpacer)
            // The key lambda, content type and row renderer all index the one favorites list; two
            // favourites with the same id would break the list, since lazy keys must be unique.
            items(favorites.size, FavoritesItemsKey({ it.id }, favorites), FavoritesItemsContentType(FavoritesItemsDefaultContentType, favorites)) {
                FavoritesItemContent(favorites, onOpenItem, onToggleFavorite)(this, it)
            }
            // The bottom spacer item leaves room after the last card.
            item(content = ComposableSingletonsListsScreens.favoritesBottomSpacer)
        }
    }
}
