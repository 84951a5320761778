/*
 * Hosts the app's single activity, which sets the Compose content inside a Material theme whose
 * typography uses one font family for every text style. It also records whether it is visible in
 * the shared AppState flag and passes the extras of each later intent to its view model. The file
 * ends with a drawer item composable, where one selected flag sets the label weight, icon colours
 * and container colour together.
 */
package com.evleria.dreamcode

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evleria.dreamcode.presentation.MainViewModel
import com.evleria.dreamcode.service.AppState

/**
 * The app's one activity. It hosts AudioShopApp, whose viewModel() is this activity's [model], and
 * hands the extras of a notification tap that arrives while it runs to the view model.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes this instance to the activity, so it survives configuration changes and
     * each new intent reaches the same model.
     */
    private val model: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts the activity on the splash theme; the app's own theme follows.
        setTheme(R.style.Theme_MyApplication)
        super.onCreate(savedInstanceState)
        setContent {
            // Wrapping the root in this theme means any Text that takes its style from
            // MaterialTheme uses the IRANSans family without naming it.
            MaterialTheme(typography = iranSansTypography) { ComposableSingletonsMainActivity.rtlAppRoot() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, the flag is true only while the activity is started. It is set after
        // super here and cleared before super there, so it covers only that span.
        AppState.isForeground = true
    }

    override fun onStop() {
        AppState.isForeground = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this intent instead of
        // the launch intent. The extras may be null and are passed on unchanged.
        setIntent(intent)
        model.consumeIntentExtras(intent.extras)
    }
}

/**
 * Each of the seven weights, from Thin to ExtraBold, maps to its own font resource.
 */
private val iranSans = FontFamily(
    Font(R.font.iransans_thin, FontWeight.Thin),
    Font(R.font.iransans_light, FontWeight.Light),
    Font(R.font.iransans_regular, FontWeight.Normal),
    Font(R.font.iransans_medium, FontWeight.Medium),
    Font(R.font.iransans_demibold, FontWeight.SemiBold),
    Font(R.font.iransans_bold, FontWeight.Bold),
    Font(R.font.iransans_extrabold, FontWeight.ExtraBold),
)

/**
 * Starts from the default Typography and copies all fifteen styles, changing only the font family,
 * so default sizes and weights stay. The arguments are positional, so their order must match the
 * constructor's parameter order.
 */
private val iranSansTypography = Typography().run {
    Typography(
        displayLarge.copy(fontFamily = iranSans), displayMedium.copy(fontFamily = iranSans),
        displaySmall.copy(fontFamily = iranSans), headlineLarge.copy(fontFamily = iranSans),
        headlineMedium.copy(fontFamily = iranSans), headlineSmall.copy(fontFamily = iranSans),
        titleLarge.copy(fontFamily = iranSans), titleMedium.copy(fontFamily = iranSans),
        titleSmall.copy(fontFamily = iranSans), bodyLarge.copy(fontFamily = iranSans),
        bodyMedium.copy(fontFamily = iranSans), bodySmall.copy(fontFamily = iranSans),
        labelLarge.copy(fontFamily = iranSans), labelMedium.copy(fontFamily = iranSans),
        labelSmall.copy(fontFamily = iranSans),
    )
}

@Composable
internal fun MenuDrawerItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The selected icon circle uses the same colour as selectedContainerColor, so a selected item
    // reads as one filled shape.
    NavigationDrawerItem(
        label = { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
        icon = {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (selected) Color(0xFFD6EAF5) else Color(0xFFF1F5F9)),
                contentAlignment = Alignment.Center
            ) {
                // A null content description leaves the label text as the item's only accessible
                // name.
                Icon(icon, null, Modifier.size(21.dp), tint = if (selected) Color(0xFF0A6B8D) else Color(0xFF64748B))
            }
        },
        shape = RoundedCornerShape(14.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color(0xFFD6EAF5),
            unselectedContainerColor = Color.Transparent,
            selectedTextColor = Color(0xFF0A6B8D),
            unselectedTextColor = Color(0xFF334155)
        )
    )
}
