/*
 * Draws one row of a lazy favorites list. On each call it takes the item at the given index from
 * the list held at construction and shows it as a white card with rounded corners. The card holds
 * a thumbnail, a cleaned title, an optional content-type label and a remove button. Tapping the
 * card calls onItemClick, and the remove button calls onRemoveFavorite, both with that same item.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.util.HtmlUtils

/**
 * Holds the item list and both callbacks; invoke reads items[index] directly, so the index must
 * lie in 0 until items.size or the lookup throws.
 */
internal class FavoritesItemContent(
    private val items: List<FavoriteItem>,
    private val onItemClick: (FavoriteItem) -> Unit,
    private val onRemoveFavorite: (FavoriteItem) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Keying remember on the callback and the item reuses one click lambda across
        // recompositions and rebuilds it only when either key changes, so the card's clickable
        // modifier does not get a fresh lambda every time.
        val onClick = remember(onItemClick, item) { { onItemClick(item) } }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Coil loads imageUrl into a fixed 64dp square clipped to 12dp corners, and Crop
                // fills that square by trimming any overflow; the content description uses the raw
                // title, not the cleaned one.
                AsyncImage(
                    model = item.imageUrl,
                    contentDescription = item.title,
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the image, the 12dp
                // spacer and the button, which keeps the remove button against the end edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title goes through HtmlUtils.cleanHtml before display and is cut to one
                    // line.
                    Text(
                        text = HtmlUtils.cleanHtml(item.title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Label shown for the favorite's content type; unknown types get no label
                    val typeText = when (item.type) {
                        "news" -> "خبر"
                        "article" -> "مقاله"
                        "product" -> "دوره صوتی"
                        "video" -> "ویدیو آموزشی"
                        "podcast" -> "پادکست"
                        else -> ""
                    }
                    // When the type is unknown, for example "event", the label is "" and no Text
                    // is emitted, so only the 4dp spacer stays below the title.
                    if (typeText.isNotEmpty()) {
                        Text(
                            text = typeText,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // This button is separate from the card's click and passes the same item to
                // onRemoveFavorite.
                IconButton(
                    onClick = { onRemoveFavorite(item) },
                    content = ComposableSingletonsListsScreens.removeFavoriteIcon
                )
            }
        }
    }
}
