/*
 * Builds the navigation drawer's header and menu as a ColumnScope extension, so it must be called
 * inside a Column such as the drawer sheet. Each menu row gets a label, an icon, a selected flag
 * derived from currentRoute, and a click lambda that hands off to a drawer…Click helper. The
 * coroutine scope and drawer state are passed straight through to every helper. Only the products
 * and update helpers also get the view model. The text settings and update entries take no
 * onNavigate; they receive MutableState flags owned by the caller.
 */
package com.evleria.dreamcode

import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evleria.dreamcode.presentation.MainViewModel
import kotlinx.coroutines.launch

// Content of the modal drawer sheet: app logo and title, then one item per section.
@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.DrawerSheetContent(
    currentRoute: String?,
    scope: kotlinx.coroutines.CoroutineScope,
    drawerState: DrawerState,
    onNavigate: (Any) -> Unit,
    viewModel: MainViewModel,
    showTextSettingsFromDrawer: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>
) {
    // Top gap of 20dp above the header row, inside the column supplied by the caller.
    Spacer(modifier = Modifier.height(20.dp))
    
    // Logo + Title
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The launcher mipmap is the logo. Modifiers run in order: sized to 52dp, clipped to a
        // circle, then given a 1dp border in the same CircleShape, so the ring follows the clipped
        // outline.
        Image(
            painter = painterResource(id = R.mipmap.ic_launcher),
            contentDescription = "Logo",
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .border(1.dp, Color(0xFFE2E8F0), CircleShape)
        )
        // 14dp gap between the logo and the text column, inside the 20dp horizontal row padding.
        Spacer(modifier = Modifier.width(14.dp))
        // Stacks a bold titleMedium line over a bodySmall subtitle. Both colours are fixed ARGB
        // values, not theme colours.
        Column {
            Text(
                "علی رضایی",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF0F172A)
            )
            Text(
                "دوره‌ها، پادکست‌ها و آموزش",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF64748B)
            )
        }
    }
    
    // The 16dp gap, the divider and the 8dp gap separate the header from the menu items.
    Spacer(modifier = Modifier.height(16.dp))
    // Uses the same fixed colour as the logo border.
    HorizontalDivider(color = Color(0xFFE2E8F0))
    Spacer(modifier = Modifier.height(8.dp))

    // Menu items
    MenuDrawerItem("خانه",             Icons.Default.Home,        currentRoute?.contains("HomeRoute") == true)       { drawerHomeClick(scope, onNavigate, drawerState) }
    // Highlighting matches any route that merely contains the name, and a null route highlights
    // nothing. The products list opens on its purchased tab.
    MenuDrawerItem("دوره‌های من",     Icons.Default.School,      currentRoute?.contains("ProductsRoute") == true)    { drawerProductsClick(scope, viewModel, onNavigate, drawerState) }
    // Podcasts, videos, news, articles and favourites follow the home pattern: the highlight tests
    // the route for one name, and the click passes scope, onNavigate and drawerState.
    MenuDrawerItem("پادکست‌ها",       Icons.Default.Headset,     currentRoute?.contains("PodcastListRoute") == true) { drawerPodcastsClick(scope, onNavigate, drawerState) }
    MenuDrawerItem("ویدیوها",         Icons.Default.PlayArrow,   currentRoute?.contains("VideoListRoute") == true)   { drawerVideosClick(scope, onNavigate, drawerState) }
    MenuDrawerItem("اخبار",           Icons.Default.Article,     currentRoute?.contains("NewsListRoute") == true)    { drawerNewsClick(scope, onNavigate, drawerState) }
    MenuDrawerItem("مقالات",          Icons.Default.MenuBook,    currentRoute?.contains("ArticleListRoute") == true) { drawerArticlesClick(scope, onNavigate, drawerState) }
    MenuDrawerItem("علاقه‌مندی‌ها",  Icons.Default.Favorite,    currentRoute?.contains("FavoritesRoute") == true)   { drawerFavoritesClick(scope, onNavigate, drawerState) }
    // The selected flag is the constant false, so this entry is never highlighted, whatever the
    // current route.
    MenuDrawerItem("تنظیمات متن",    Icons.Default.MenuBook,    false) { 
        // close() is a suspend call and needs the coroutine scope. The launch returns at once, so
        // the flag is set while the drawer is still animating closed.
        drawerTextSettingsClick(scope, drawerState, showTextSettingsFromDrawer)
    }
    // The dialog flag is set right after the check is requested, not after it completes, so the
    // dialog can open before any result arrives.
    MenuDrawerItem("بررسی نسخه جدید", Icons.Default.Info,        false) { drawerUpdateClick(scope, viewModel, drawerState, showUpdateDialog) }

}
