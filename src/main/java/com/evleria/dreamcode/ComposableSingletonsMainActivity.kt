/*
 * Keeps composable lambdas as shared values so each one is created once and reused. They nest in a
 * chain: the right-to-left root provides the layout direction to a full-size surface painted with
 * the theme background, and that surface hosts AudioShopApp. A separate text button, outside that
 * chain, clears the pending push in AppState.
 */
package com.evleria.dreamcode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.evleria.dreamcode.service.AppState

internal object ComposableSingletonsMainActivity {
  val appContent: @Composable () -> Unit = {
    AudioShopApp()
  }

  /**
   * Fills all available space so the background colour covers the whole screen.
   */
  val appSurface: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.background,
      content = appContent,
    )
  }

  // Root content laid out right-to-left
  val rtlAppRoot: @Composable () -> Unit = {
    CompositionLocalProvider(
      LocalLayoutDirection provides LayoutDirection.Rtl,
      content = appSurface,
    )
  }

  /**
   * Typed as a RowScope extension because TextButton lays out its content in a row.
   */
  val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u0628\u0633\u062A\u0646")
  }

  /**
   * Each click calls AppState.consumePush.
   */
  val closePushButton: @Composable () -> Unit = {
    TextButton(
      onClick = {
        AppState.consumePush()
      },
      content = closeButtonLabel,
    )
  }
}
