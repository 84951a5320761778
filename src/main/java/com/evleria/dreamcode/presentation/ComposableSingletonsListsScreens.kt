/*
 * Supplies fixed pieces of UI shared by the news, podcasts, articles, detail, favorites and videos
 * list screens: bold Persian titles, back-arrow icons, a delete icon, vertical spacers and a
 * centered loading indicator. Each piece is an object-level value built once and reused on every
 * composition. Pieces without a receiver are wrapped for use in slots such as a top bar's title or
 * navigation icon. Pieces with a `LazyItemScope` receiver are plain functions meant to be passed
 * as lazy-list item content. The only call requirement is that each piece is invoked from inside a
 * composition.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambda singletons used by the list screens.
 */
internal object ComposableSingletonsListsScreens {

    /**
     * Each value is created once, on first use of this object, and shared by every caller, so no
     * body here may capture call-site values. The first argument is the group key and must stay
     * distinct across this object. The `false` turns off tracking, which is safe only because the
     * body reads nothing that can change. The `LazyItemScope` lambdas are plain composable lambdas:
     * wrapped, their block fails the wrapper's cast when invoked.
     */
    val allCategoriesLabel: @Composable () -> Unit = composableLambdaInstance(
        2008173314,
        false,
    ) @Composable { ->
        Text(text = "همه")
    } as @Composable () -> Unit

    /**
     * The title is a fixed string in bold, so each call renders the same text and weight.
     */
    val newsTitle: @Composable () -> Unit = composableLambdaInstance(
        -1956212287,
        false,
    ) @Composable { ->
        Text(
            text = "اخبار",
            fontWeight = FontWeight.Bold,
        )
    } as @Composable () -> Unit

    /**
     * `AutoMirrored` icons flip under a right-to-left layout direction, so the arrow points the
     * right way next to Persian text. The content description gives screen readers a label, since
     * the icon shows no text.
     */
    val newsBackIcon: @Composable () -> Unit = composableLambdaInstance(
        -1603984544,
        false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت"
        )
    } as @Composable () -> Unit

    /**
     * An 8dp gap before the first real item, so the list does not start flush against the top bar.
     */
    val newsTopSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(8.dp)
            )
        }

    /**
     * Shown as the trailing list item while more news is being fetched.
     */
    val newsLoadingMore: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            // `fillMaxWidth` comes before `padding`, so the 16dp padding sits inside the
            // full-width box. The row is then 32 + 2 × 16 = 64dp tall, with the indicator centered
            // in it.
            Box(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // With no progress value, the indicator is indeterminate and spins until the item
                // leaves the list.
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp)
                )
            }
        }

    /**
     * A 24dp end gap, three times the top gap, which leaves room after the last item when the list
     * is scrolled to the end.
     */
    val newsBottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(24.dp)
            )
        }

    val podcastsTitle: @Composable () -> Unit = composableLambdaInstance(
        -1264973674,
        false,
    ) @Composable { ->
        Text(
            text = "پادکست\u200cها",
            fontWeight = FontWeight.Bold,
        )
    } as @Composable () -> Unit

    /**
     * Same icon and description as the other back icons. It is still a separate value with its own
     * distinct group key.
     */
    val podcastsBackIcon: @Composable () -> Unit = composableLambdaInstance(
        -653386089,
        false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت"
        )
    } as @Composable () -> Unit

    /**
     * Same 8dp lead-in as the other list screens, so their first items line up at the same offset.
     */
    val podcastsTopSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(8.dp)
            )
        }

    /**
     * Built the same way as the news loading row: a 32dp indicator inside a full-width,
     * 16dp-padded box.
     */
    val podcastsLoadingMore: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Box(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp)
                )
            }
        }

    val podcastsBottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(24.dp)
            )
        }

    /**
     * The articles screen gets only a back icon here, with no title value alongside it.
     */
    val articlesBackIcon: @Composable () -> Unit = composableLambdaInstance(
        1806117778,
        false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت"
        )
    } as @Composable () -> Unit

    /**
     * An 8dp gap placed before the first article.
     */
    val articlesTopSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(8.dp)
            )
        }

    /**
     * Shown while more articles load. Its height matches the other loading rows, so swapping
     * between them does not shift the layout.
     */
    val articlesLoadingMore: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Box(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp)
                )
            }
        }

    /**
     * A 24dp gap after the last article.
     */
    val articlesBottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(24.dp)
            )
        }

    /**
     * The detail screen gets a title and a back icon, but no spacers or loading row, since it is
     * not built from these list pieces.
     */
    val detailTitle: @Composable () -> Unit = composableLambdaInstance(
        1869380480,
        false,
    ) @Composable { ->
        Text(
            text = "جزئیات",
            fontWeight = FontWeight.Bold,
        )
    } as @Composable () -> Unit

    /**
     * Back icon for the detail screen's top bar.
     */
    val detailBackIcon: @Composable () -> Unit = composableLambdaInstance(
        1437532289,
        false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت"
        )
    } as @Composable () -> Unit

    /**
     * Uses two zero-width non-joiners, one before each suffix, to keep the Persian word parts
     * unjoined.
     */
    val favoritesTitle: @Composable () -> Unit = composableLambdaInstance(
        -579713892,
        false,
    ) @Composable { ->
        Text(
            text = "علاقه\u200cمندی\u200cها",
            fontWeight = FontWeight.Bold,
        )
    } as @Composable () -> Unit

    /**
     * Back icon for the favorites top bar.
     */
    val favoritesBackIcon: @Composable () -> Unit = composableLambdaInstance(
        2141974011,
        false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت"
        )
    } as @Composable () -> Unit

    /**
     * The favorites list gets a top spacer but no loading row, so all of its items are shown
     * without paging.
     */
    val favoritesTopSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(8.dp)
            )
        }

    /**
     * The tint is read from `MaterialTheme` in effect where the icon is composed, so it follows
     * that theme's error color. Its description names the action, removing from favorites, for
     * screen readers.
     */
    val removeFavoriteIcon: @Composable () -> Unit = composableLambdaInstance(
        1773526003,
        false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "حذف از علاقه\u200cمندی\u200cها",
            tint = MaterialTheme.colorScheme.error,
        )
    } as @Composable () -> Unit

    /**
     * A 24dp gap after the last favorite.
     */
    val favoritesBottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(24.dp)
            )
        }

    /**
     * A title longer than the other titles here. It is two words separated by a normal space.
     */
    val videosTitle: @Composable () -> Unit = composableLambdaInstance(
        -520556595,
        false,
    ) @Composable { ->
        Text(
            text = "ویدیوهای آموزشی",
            fontWeight = FontWeight.Bold,
        )
    } as @Composable () -> Unit

    /**
     * Back icon for the videos top bar.
     */
    val videosBackIcon: @Composable () -> Unit = composableLambdaInstance(
        1808568846,
        false,
    ) @Composable { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت"
        )
    } as @Composable () -> Unit

    /**
     * An 8dp gap before the first video.
     */
    val videosTopSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(8.dp)
            )
        }

    /**
     * Shown while more videos load. It is laid out the same as the other loading rows: 64dp tall
     * in total.
     */
    val videosLoadingMore: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Box(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp)
                )
            }
        }

    /**
     * A 24dp gap after the last video, which closes the videos list like the other lists.
     */
    val videosBottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable fun LazyItemScope.() {
            Spacer(
                modifier = Modifier.height(24.dp)
            )
        }
}
