/*
 * Hosts a WebView inside a Compose screen with a top bar. The page's title arrives through a
 * chrome-client callback into Compose state, which redraws the bar. A captured reference to the
 * WebView lets both the system back gesture and the bar's arrow step back through page history
 * before leaving the screen.
 */
package com.evleria.dreamcode.presentation

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows url in a WebView under a top bar. The bar shows the configured title, or the page's own
 * once it has loaded unless keepConfiguredTitle holds. Back walks the page history first.
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreWebViewScreen(url: String, title: String?, keepConfiguredTitle: Boolean, onBack: () -> Unit) {
    // Written from the WebChromeClient callback below; reading it in the bar makes the title
    // recompose whenever the page reports a new one.
    var pageTitle by remember { mutableStateOf<String?>(null) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    // When the WebView can go back, goBack() returns Unit, which is non-null, so the elvis is not
    // reached. onBack runs only when there is no view yet or no history left.
    val goBack = { webView?.takeIf { it.canGoBack() }?.goBack() ?: onBack() }
    // Intercepts the system back action with the same history-first rule as the arrow in the bar.
    BackHandler(onBack = goBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val shown = if (keepConfiguredTitle) title else pageTitle?.takeIf { it.isNotBlank() } ?: title
                    Text(shown.orEmpty(), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = { IconButton(onClick = goBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
            )
        }
    ) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Pages that need JavaScript and DOM storage would not work without these two
                    // settings.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // With a WebViewClient set, links load inside this view instead of being
                    // handed to another app.
                    webViewClient = WebViewClient()
                    webChromeClient = object : WebChromeClient() {
                        // Fires whenever the page reports a title. A null or blank title makes the
                        // bar fall back to the configured title, unless keepConfiguredTitle
                        // already fixes it.
                        override fun onReceivedTitle(view: WebView?, t: String?) {
                            pageTitle = t
                        }
                    }
                    // The factory runs once when the view is created, so url is loaded at that
                    // moment only. webView is saved here for the back logic to use.
                    loadUrl(url)
                    webView = this
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        )
    }
}
