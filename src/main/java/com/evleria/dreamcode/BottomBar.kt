/*
 * Draws the app's bottom navigation: a white surface holding a row of four labelled items and,
 * optionally, a round store button laid over the row's centre. CustomBottomBar passes the current
 * route string and the callbacks down to BottomBarRow. BottomBarRow marks an item selected when
 * the route string contains that item's route name. Each item's click goes either to onNavigate
 * with a route object or to onProductsClick. When the store button is shown, the row inserts an
 * empty gap among its items, and BottomBarLogo fills the button with a remote image or a built-in
 * store icon. No state is kept here; selection is worked out again from currentRoute on every
 * recomposition.
 */
package com.evleria.dreamcode

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Bottom navigation bar: its row of items, the logo or store icon, and
// a single bar item with its icon and label.

/**
 * The bar under the top-level screens. When the store button is on (showStoreButton), the row leaves
 * its middle gap for the store's logo (storeIconUrl), which opens the store through
 * onStoreClick; that call reads the store's address (storeUrl) afresh from the configuration.
 */
@Composable
internal fun CustomBottomBar(
    currentRoute: String?,
    showStoreButton: Boolean,
    storeUrl: String,
    storeIconUrl: String?,
    onNavigate: (Any) -> Unit,
    onStoreClick: () -> Unit,
    onProductsClick: () -> Unit,
) {
    // navigationBarsPadding lifts the bar's content above the system navigation bar, while the
    // white surface and its shadow still reach down behind it.
    Surface(modifier = Modifier.fillMaxWidth().navigationBarsPadding(), color = Color.White, shadowElevation = 8.dp) {
        Box(contentAlignment = Alignment.Center) {
            // The row and the store button sit in one centre-aligned Box, so the button is drawn
            // on top of the row at its middle instead of taking a slot in it.
            BottomBarRow(currentRoute, onNavigate, onProductsClick, showSpacer = showStoreButton)
            if (showStoreButton) {
                // The 48 dp circle is narrower than the 56 dp gap that BottomBarRow adds when
                // showSpacer is true, so it can sit in that gap without covering the items on
                // either side.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE0F2FE))
                        .clickable { onStoreClick() },
                    contentAlignment = Alignment.Center
                ) {
                    BottomBarLogo(storeIconUrl)
                }
            }
        }
    }
}

@Composable
internal fun BottomBarRow(
    route: String?,
    onNavigate: (Any) -> Unit,
    onProductsClick: () -> Unit,
    showSpacer: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection is a substring match on the route string. A null route selects nothing, and
        // any route whose text contains "HomeRoute", such as a qualified class name, marks this
        // item.
        BottomBarItem(
            label = "خانه",
            iconRes = R.drawable.ic_nav_home,
            selected = route?.contains("HomeRoute") == true,
            onClick = { onNavigate(HomeRoute) }
        )

        // Unlike the other items, this one does not call onNavigate with a route object; the
        // caller decides what a click on it does.
        BottomBarItem(
            label = "دوره‌های من",
            iconRes = R.drawable.ic_nav_course,
            selected = route?.contains("ProductsRoute") == true,
            onClick = onProductsClick
        )

        // Under SpaceEvenly the spacer counts as a fifth child, so two items fall on each side of
        // the space that the store button overlays.
        if (showSpacer) Spacer(Modifier.width(56.dp))

        BottomBarItem(
            label = "دانلودها",
            iconRes = R.drawable.ic_nav_download,
            selected = route?.contains("DownloadsRoute") == true,
            onClick = { onNavigate(DownloadsRoute) }
        )

        BottomBarItem(
            label = "پروفایل",
            iconRes = R.drawable.ic_nav_profile,
            selected = route?.contains("ProfileRoute") == true,
            onClick = { onNavigate(ProfileRoute) }
        )
    }
}

@Composable
internal fun BottomBarItem(label: String, iconRes: Int, selected: Boolean, onClick: () -> Unit) {
    // Only the label uses this colour. The icon's look is set separately below.
    val tint = if (selected) Color(0xFF0A6B8D) else Color(0xFF94A3B8)
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A selected icon is tinted to the selected colour at full opacity. An unselected one
        // keeps its drawable's own colours at 55% opacity.
        Image(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(22.dp).alpha(if (selected) 1f else 0.55f),
            colorFilter = if (selected) ColorFilter.tint(Color(0xFF0A6B8D)) else null
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = label,
            color = tint,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

@Composable
internal fun BottomBarLogo(logoUrl: String?) {
    // Trimming and orEmpty turn null, empty and whitespace-only URLs alike into a blank string, so
    // all three fall through to the built-in icon.
    val cleaned = logoUrl?.trim().orEmpty()
    if (cleaned.isNotBlank()) {
        // Coil loads the image asynchronously, and it is cropped to a 26 dp circle to fit the
        // round button.
        AsyncImage(
            model = cleaned,
            contentDescription = "فروشگاه دوره‌ها",
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // This icon uses the same size and description as the remote logo, so the button keeps its
        // layout whichever branch runs.
        Icon(
            imageVector = Icons.Default.Store,
            contentDescription = "فروشگاه دوره‌ها",
            modifier = Modifier.size(26.dp)
        )
    }
}
