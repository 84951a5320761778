/*
 * Shows a video area in one of four ways: an Aparat embed page in a WebView, a native ExoPlayer
 * view, a generated or supplied HTML page in a WebView, or a thumbnail with placeholder text.
 * VideoPlayerBox picks the way using the URL helpers near the end, which sort strings by regex and
 * file extension. WebViewFallback then decides which page to load, and it builds HLS pages through
 * buildHlsDocument. rememberInAppPlayer creates and releases the ExoPlayer that VideoPlayerBox
 * receives, choosing an HLS source with the same URL checks. PlayerImmersiveEffect hides or
 * restores the system bars, and RotatingWatermark can be drawn over each branch except the
 * thumbnail.
 */
package com.evleria.dreamcode.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import android.graphics.Color as AndroidColor

/**
 * Base address for inline HTML loaded with loadDataWithBaseURL, so relative links in that markup
 * resolve against it.
 */
private const val APP_SITE_BASE_URL = "https://app-site.example/"
private const val MPLST_PLACEHOLDER = "__IRANHLS_MPLST__"

/**
 * The when below takes the first branch that matches: Aparat embed, then native player, then web
 * fallback, then the thumbnail with its duration badge and placeholder text. The outer box drops
 * its rounded corners in fullscreen.
 */
@Composable
fun VideoPlayerBox(
    modifier: Modifier,
    player: ExoPlayer?,
    title: String,
    imageUrl: String,
    duration: String,
    showOverlay: Boolean,
    showBrowserButton: Boolean,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onOpenBrowser: () -> Unit,
    placeholderText: String,
    watermark: String? = null,
    directVideoUrl: String? = null,
    htmlFallback: String? = null,
    secondaryVideoUrl: String? = null,
    statusMessage: String? = null
) {
    // An Aparat address is looked for in directVideoUrl first and then in htmlFallback; either
    // lookup gives the normalized embed form or null.
    val aparatEmbedUrl =
        extractAparatEmbedUrl(directVideoUrl) ?: runCatching {
            extractAparatEmbedUrl(
                htmlFallback
            )
        }.getOrNull()
    // Web playback is chosen for any Aparat match. Otherwise it is chosen only while showOverlay
    // is set, and then only if the fallback content holds a media tag or a direct URL is present.
    // Example: showOverlay true, directVideoUrl non-blank, no Aparat match gives true, so the
    // native branch is skipped even when a player exists.
    val useWebFallback = aparatEmbedUrl != null || (showOverlay && (hasInlineMediaHtml(
        htmlFallback ?: directVideoUrl
    ) || !directVideoUrl.isNullOrBlank()))

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(if (isFullscreen) 0.dp else 20.dp))
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Branch order matters: an Aparat match wins even when a native player has been built.
        when {
            aparatEmbedUrl != null -> {
                // Only the embed address is passed, so WebViewFallback takes its Aparat path and
                // loads the frame page for that id.
                WebViewFallback(
                    embedUrl = aparatEmbedUrl,
                    html = null,
                    hlsUrl = null,
                    modifier = Modifier.fillMaxSize(),
                    onOpenBrowser = onOpenBrowser
                )
                // The watermark is declared after the web view, so the Box stacks it on top of the
                // page.
                if (!watermark.isNullOrBlank()) {
                    RotatingWatermark(watermark)
                }
                // In this branch the overlay is a translucent loading notice over the embed that
                // keeps running; it is not the error panel used by the native branch.
                if (showOverlay) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.7f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "در حال بارگذاری ویدیو از آپارات...",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            // Reached only when useWebFallback is false. So if showOverlay is set here, the direct
            // URL is blank and the fallback content has no media tag, and the overlay below
            // reports that playback is impossible.
            player != null && !useWebFallback -> {
                // The factory runs once per view. The update block sets the player again on every
                // recomposition, so a new ExoPlayer from rememberInAppPlayer replaces the old one
                // in the same PlayerView.
                AndroidView(
                    factory = { ctx ->
                        object : PlayerView(ctx) {}.apply {
                            setPlayer(player)
                            useController = true
                            // The buffering spinner appears only while playback is requested, not
                            // while paused.
                            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                            setBackgroundColor(AndroidColor.BLACK)
                            // The view's own fullscreen button only reports to the caller, which
                            // owns the isFullscreen flag.
                            setFullscreenButtonClickListener {
                                onToggleFullscreen()
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize(),
                    update = { playerView ->
                        playerView.player = player
                    }
                )
                if (!watermark.isNullOrBlank()) {
                    RotatingWatermark(watermark)
                }
                if (showOverlay) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.85f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // In fullscreen the overlay covers the player controls, so this button
                        // offers a way out through the same toggle.
                        if (isFullscreen) {
                            IconButton(onClick = onToggleFullscreen, modifier = Modifier
                                .align(Alignment.TopStart)) {
                                Icon(
                                    imageVector = Icons.Filled.ArrowForward,
                                    contentDescription = null,
                                    tint = Color.White
                                )
                            }
                        }
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Filled.ErrorOutline,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = Color.White
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = "پخش این ویدیو ممکن نیست. لینک باید مستقیم باشد (مثلاً .mp4).",
                                color = Color.White,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center
                            )
                            // The optional status line is shown under the fixed message only when
                            // it has visible text.
                            if (!statusMessage.isNullOrBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = statusMessage,
                                    color = Color.White.copy(alpha = 0.7f),
                                    style = MaterialTheme.typography.bodySmall,
                                    textAlign = TextAlign.Center
                                )
                            }
                            if (showBrowserButton) {
                                Spacer(Modifier.height(12.dp))
                                TextButton(
                                    onClick = onOpenBrowser,
                                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
                                ) {
                                    Text("باز کردن در مرورگر")
                                }
                            }
                        }
                    }
                }
            }
            // All three sources are handed over; WebViewFallback decides between inline HTML, the
            // HLS page, the script wrapper and a plain URL.
            useWebFallback -> {
                WebViewFallback(
                    embedUrl = directVideoUrl,
                    html = htmlFallback,
                    hlsUrl = secondaryVideoUrl,
                    modifier = Modifier.fillMaxSize(),
                    onOpenBrowser = onOpenBrowser
                )
                if (!watermark.isNullOrBlank()) {
                    RotatingWatermark(watermark)
                }
            }
            else -> {
                // Reached when there is no player and no web source: a cropped thumbnail, the
                // duration badge in the bottom-start corner, and the placeholder text centered
                // over it.
                AsyncImage(
                    model = imageUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(text = duration, color = Color.White, style = MaterialTheme.typography.labelMedium)
                }
                Text(
                    text = placeholderText,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f))
                        .padding(12.dp),
                    color = Color.Black,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * The video id comes from the first regex group. If the regex fails, the text after the last slash
 * is used, and if that is blank (input ends in '/' or has no slash) the whole input is used.
 * Example: input ending in 'aparat.com/v/Ab12' gives id 'Ab12'.
 */
private fun buildAparatFrameUrl(embedUrl: String): String {
    val hash = aparatEmbedRegex.find(embedUrl)?.groupValues?.get(1)
        ?: embedUrl.substringAfterLast('/', "").ifBlank { embedUrl }
    return "https://www.aparat.com/video/video/embed/videohash/$hash/vt/frame?titleShow=true"
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewFallback(
    embedUrl: String?,
    html: String?,
    hlsUrl: String?,
    modifier: Modifier = Modifier,
    onOpenBrowser: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val activity = context.findActivity()
    // Held outside the factory so that BackHandler and onRelease can reach the chrome client
    // created inside it.
    val chromeClientRef = remember { mutableStateOf<WebChromeClient?>(null) }
    // True while a fullscreen view requested by the page is attached to the decor view; it enables
    // the back handler.
    var isCustomViewActive by remember { mutableStateOf(false) }

    // در حالت تمام‌صفحه، Back فقط نمای تمام‌صفحه‌ی پلیر را می‌بندد.
    BackHandler(enabled = isCustomViewActive) {
        // onHideCustomView clears isCustomViewActive, which turns this handler off again.
        chromeClientRef.value?.onHideCustomView()
    }

    // Same Aparat detection as VideoPlayerBox: embedUrl is checked first, then html.
    val aparatEmbedForPlayer = extractAparatEmbedUrl(embedUrl) ?: extractAparatEmbedUrl(html)
    // Inline mode needs an audio, video, source, embed or iframe tag in html. embedUrl is checked
    // only when html is null, so a non-null html without such a tag disables inline mode.
    val includeInlineHtml = hasInlineMediaHtml(html ?: embedUrl)
    // The markup is kept only in inline mode; otherwise it is null.
    val htmlContent = (html ?: embedUrl)?.takeIf { includeInlineHtml }
    // اسکریپت ایران‌ام‌اچ‌ال فقط وقتی لازم است که نه آپارات داریم نه HTML درون‌خطی
    val iranScriptForPlayer =
        if (aparatEmbedForPlayer == null && !includeInlineHtml) {
            // Sources are tried in order: an iranhls script element in html, then one in embedUrl,
            // then embedUrl itself wrapped in a script tag if it mentions iranhls.
            extractIraniScriptTag(html) ?: extractIraniScriptTag(embedUrl)
                ?: embedUrl?.takeIf { it.contains("iranhls", ignoreCase = true) }?.let { """<script src="$it"></script>""" }
        } else {
            null
        }

    // There are two page shapes. The hls.js player is used when an HLS address exists and inline
    // mode is off. Otherwise a black full-size wrapper holds the inline markup, or the script tag,
    // or an empty body when neither exists. In the Aparat case this markup is built but never
    // loaded.
    val htmlMarkup = buildString {
        if (!hlsUrl.isNullOrBlank() && !includeInlineHtml) {
            append(buildHlsDocument(hlsUrl))
        } else {
            append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\"><style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}#player{position:absolute;top:0;left:0;width:100%;height:100%}video{max-width:100%;max-height:100%}</style></head><body>")
            append(htmlContent ?: iranScriptForPlayer ?: "")
            append("</body></html>")
        }
    }

    // The page is chosen inside the factory, which Compose runs once per view. There is no update
    // block, so later changes to the arguments do not reload the page.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        // Lets the generated HLS page's play() call start without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        loadsImagesAutomatically = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        javaScriptCanOpenWindowsAutomatically = true
                        allowContentAccess = true
                        // Every request from this view identifies itself as mobile Chrome on
                        // Android 13, whatever the real device is.
                        userAgentString =
                            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                        // Lets an HTTPS page pull in HTTP media or scripts.
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        setSupportZoom(false)
                        builtInZoomControls = false
                            // جلوگیری از Forced Dark Mode روی WebView (عدم رعایت تم روشن/تاریک)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                @Suppress("DEPRECATION")
                                forceDark = WebSettings.FORCE_DARK_OFF
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                isAlgorithmicDarkeningAllowed = false
                            }
                    }
                    // Setting a plain WebViewClient keeps link navigation inside this view instead
                    // of handing it to another app.
                    webViewClient = WebViewClient()
                    val chromeClient = object : WebChromeClient() {
                        // The page's fullscreen view and the callback that must be told when it
                        // goes away; both are null when not in fullscreen.
                        private var customView: View? = null
                        private var customViewCallback: WebChromeClient.CustomViewCallback? = null

                        override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                            val decor = activity?.window?.decorView as? ViewGroup
                            // A request is refused at once, by reporting it as hidden, when there
                            // is no view, no activity window, or a fullscreen view is already
                            // showing.
                            if (view == null || decor == null || customView != null) {
                                callback?.onCustomViewHidden()
                                return
                            }
                            customView = view
                            customViewCallback = callback
                            // The page's view is laid over the whole activity window. The WebView
                            // is made invisible rather than gone, so it keeps its layout size.
                            decor.addView(
                                view,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                            this@apply.visibility = View.INVISIBLE
                            isCustomViewActive = true
                        }

                        override fun onHideCustomView() {
                            // Returns early when nothing is shown, so the back handler and
                            // onRelease may call this at any time.
                            val view = customView ?: return
                            (activity?.window?.decorView as? ViewGroup)?.removeView(view)
                            customView = null
                            this@apply.visibility = View.VISIBLE
                            // The page is told only after its view has been removed and the
                            // WebView is visible again.
                            customViewCallback?.onCustomViewHidden()
                            customViewCallback = null
                            isCustomViewActive = false
                        }
                    }
                    // Stored before loading starts, so back handling and release can close
                    // fullscreen.
                    chromeClientRef.value = chromeClient
                    webChromeClient = chromeClient
                    when {
                        // آپارات: فریم پخش با Referer سایت آپارات بارگذاری می‌شود
                        aparatEmbedForPlayer != null -> {
                            val headers =
                                hashMapOf("Referer" to "https://www.aparat.com/")
                            // buildAparatFrameUrl turns the normalized embed address back into the
                            // frame page for the same id.
                            loadUrl(buildAparatFrameUrl(aparatEmbedForPlayer), headers)
                        }
                        includeInlineHtml -> {
                            // The wrapper holding the inline markup is loaded from a string, and
                            // the base address becomes the document base for relative URLs.
                            loadDataWithBaseURL(
                                APP_SITE_BASE_URL,
                                htmlMarkup,
                                "text/html",
                                "UTF-8",
                                null
                            )
                        }
                        // Both the hls.js page and the script wrapper use the stream host as base.
                        // This branch is reached only when inline mode is off.
                        !hlsUrl.isNullOrBlank() || iranScriptForPlayer != null -> {
                            loadDataWithBaseURL(
                                "https://stream.iranhls.com/",
                                htmlMarkup,
                                "text/html",
                                "UTF-8",
                                null
                            )
                        }
                        // Last resort: the raw embedUrl is opened as a normal page. When embedUrl
                        // is null, nothing is loaded at all.
                        embedUrl != null -> {
                            loadUrl(embedUrl)
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxSize(),
            onRelease = {
                chromeClientRef.value?.onHideCustomView()
                chromeClientRef.value = null
                // Stops the page's playback and frees the web view once it leaves the screen.
                it.destroy()
            }
        )
        // The open-in-browser button appears only for inline markup, and only when a handler is
        // supplied.
        if (includeInlineHtml && onOpenBrowser != null) {
            IconButton(
                onClick = onOpenBrowser,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White)
            ) {
                Icon(
                    imageVector = Icons.Filled.OpenInBrowser,
                    contentDescription = "باز کردن در مرورگر",
                )
            }
        }

    }
}

/**
 * صفحه‌ی پخش HLS با hls.js و کنترل‌های ساده؛ آدرس mplst جای نشانگر MPLST قرار می‌گیرد.
 */
private fun buildHlsDocument(mplstUrl: String): String {
    val escapedUrl = mplstUrl
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("<", "\\u003c")
    // The literal MPLST appears once, as the url value, and the final replace puts the escaped
    // address there. In the script, hls.js is used when it is supported: playback starts on
    // MANIFEST_PARSED, and fatal errors go to the dbg box. After 8 seconds without a parsed
    // manifest, the address is set as the native src; without hls.js that happens at once.
    // Example: fmt(3725) gives '1:02:05'. The slider runs from 0 to 1000 over the duration, so 250
    // on a 120 s video seeks to 30 s.
    return ("<!DOCTYPE html><html><head>\n" +
            "<meta charset=\"UTF-8\">\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">\n" +
            "<style>\n" +
            "html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}\n" +
            "#p{position:absolute;top:0;left:0;width:100%;height:100%}\n" +
            "#v{position:absolute;top:0;left:0;width:100%;height:100%;display:block;background:#000;\n" +
            "   outline:none;object-fit:contain;max-width:100%;max-height:100%}\n" +
            "#ctrls{position:absolute;bottom:0;left:0;right:0;height:46px;background:rgba(0,0,0,0.55);\n" +
            "       display:flex;align-items:center;z-index:10;font-family:sans-serif}\n" +
            "#ctrls button{background:none;border:none;color:#fff;font-size:15px;padding:6px 10px;min-width:34px}\n" +
            "#ctrls input{flex:1;margin:0 8px;accent-color:#e6772a;height:28px}\n" +
            "#ctrls span{color:#fff;font-size:12px;margin:0 4px;white-space:nowrap;min-width:38px;text-align:center}\n" +
            "#dbg{position:absolute;top:4px;left:4px;z-index:11;color:#ffcc00;font:11px monospace;\n" +
            "     background:rgba(0,0,0,0.5);padding:3px 6px;max-width:96%;line-height:1.3}\n" +
            "</style>\n" +
            "</head>\n" +
            "<body>\n" +
            "<div id=\"p\"><video id=\"v\" playsinline webkit-playsinline></video></div>\n" +
            "<div id=\"dbg\"></div>\n" +
            "<div id=\"ctrls\">\n" +
            "  <button id=\"back\">-10</button>\n" +
            "  <button id=\"play\">توقف</button>\n" +
            "  <button id=\"fwd\">+10</button>\n" +
            "  <span id=\"t\">0:00</span>\n" +
            "  <input id=\"seek\" type=\"range\" min=\"0\" max=\"1000\" value=\"0\">\n" +
            "  <span id=\"d\">0:00</span>\n" +
            "</div>\n" +
            "<script src=\"https://cdn.jsdelivr.net/npm/hls.js@1\"></script>\n" +
            "<script>\n" +
            "(function(){\n" +
            "  var url = \"MPLST\";\n" +
            "  var v = document.getElementById(\"v\");\n" +
            "  var playBtn = document.getElementById(\"play\");\n" +
            "  var seek = document.getElementById(\"seek\");\n" +
            "  var tEl = document.getElementById(\"t\");\n" +
            "  var dEl = document.getElementById(\"d\");\n" +
            "  var dbg = document.getElementById(\"dbg\");\n" +
            "  dbg.textContent = \"loading...\";\n" +
            "  v.style.width = \"100%\"; v.style.height = \"100%\"; v.style.display = \"block\";\n" +
            "  function log(s){ dbg.textContent = s; }\n" +
            "  function fmt(s){\n" +
            "    s = Math.floor(s || 0);\n" +
            "    var m = Math.floor(s / 60);\n" +
            "    var h = Math.floor(m / 60);\n" +
            "    m = m % 60; var ss = s % 60;\n" +
            "    return (h > 0 ? (h + \":\") : \"\") + (m < 10 ? \"0\" : \"\") + m + \":\" + (ss < 10 ? \"0\" : \"\") + ss;\n" +
            "  }\n" +
            "  function go(){ var pr = v.play(); if(pr && pr.catch){ pr.catch(function(){}); } }\n" +
            "  playBtn.onclick = function(){ if(v.paused){ go(); } else { v.pause(); } };\n" +
            "  document.getElementById(\"back\").onclick = function(){ v.currentTime = Math.max(0, v.currentTime - 10); };\n" +
            "  document.getElementById(\"fwd\").onclick = function(){ v.currentTime = v.currentTime + 10; };\n" +
            "  seek.addEventListener(\"input\", function(){\n" +
            "    if(!isNaN(v.duration) && v.duration > 0){ v.currentTime = (seek.value / 1000) * v.duration; }\n" +
            "  });\n" +
            "  v.addEventListener(\"play\", function(){ playBtn.textContent = \"توقف\"; });\n" +
            "  v.addEventListener(\"pause\", function(){ playBtn.textContent = \"پخش\"; });\n" +
            "  v.addEventListener(\"timeupdate\", function(){\n" +
            "    if(!isNaN(v.duration) && v.duration > 0){\n" +
            "      seek.value = (v.currentTime / v.duration) * 1000;\n" +
            "      tEl.textContent = fmt(v.currentTime);\n" +
            "    }\n" +
            "  });\n" +
            "  v.addEventListener(\"loadedmetadata\", function(){\n" +
            "    dEl.textContent = fmt(v.duration);\n" +
            "    log(\"video \" + v.videoWidth + \"x\" + v.videoHeight);\n" +
            "  });\n" +
            "  v.addEventListener(\"playing\", function(){ v.muted = false; });\n" +
            "  v.addEventListener(\"stalled\", function(){ log(\"stalled vw=\" + v.videoWidth + \" vh=\" + v.videoHeight); });\n" +
            "  function nativeSrc(){ v.src = url; go(); }\n" +
            "  var started = false;\n" +
            "  if(window.Hls && window.Hls.isSupported()){\n" +
            "    var h = new window.Hls({ maxBufferLength: 30, liveSyncDurationCount: 3, enableWorker: true });\n" +
            "    h.loadSource(url);\n" +
            "    h.attachMedia(v);\n" +
            "    h.on(window.Hls.Events.MANIFEST_PARSED, function(){\n" +
            "      started = true;\n" +
            "      dEl.textContent = fmt(v.duration);\n" +
            "      go();\n" +
            "    });\n" +
            "    h.on(window.Hls.Events.ERROR, function(ev, data){\n" +
            "      if(data && data.fatal){ log(\"hls \" + data.type + \"/\" + data.details); }\n" +
            "    });\n" +
            "    setTimeout(function(){ if(!started){ log(\"timeout: native\"); nativeSrc(); } }, 8000);\n" +
            "  } else {\n" +
            "    log(\"no hls.js: native\"); nativeSrc();\n" +
            "  }\n" +
            "})();\n" +
            "</script>\n" +
            "</body></html>").replace("MPLST", escapedUrl)
}

/**
 * Draws three copies of the text at places from the spot table and moves them every 12 seconds, so
 * the mark never settles in one place.
 */
@Composable
private fun RotatingWatermark(text: String) {
    BoxWithConstraints(modifier = Modifier
        .fillMaxSize()
        .padding(10.dp)) {
        // Sizes are in pixels of the padded box, so each spot fraction maps straight to a pixel
        // offset.
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        // دوازده موقعیت پخش‌شده روی صفحه (نسبت عرض/ارتفاع) تا واترمارک ثابت یک گوشه نباشد
        val spots = listOf(
            0.06f to 0.08f,   // بالا-چپ
            0.82f to 0.10f,   // بالا-راست
            0.44f to 0.06f,   // بالا وسط
            0.10f to 0.55f,   // چپ وسط
            0.88f to 0.48f,   // راست وسط
            0.48f to 0.90f,   // پایین وسط
            0.18f to 0.86f,   // پایین-چپ
            0.78f to 0.82f,   // پایین-راست
            0.60f to 0.32f,   // وسط-بالا
            0.28f to 0.38f,   // وسط-چپ
            0.66f to 0.66f,   // پایین-وسط-راست
            0.34f to 0.68f    // پایین-وسط-چپ
        )
        // The tick advances every 12 s and wraps at the list size, so a full cycle is 12 ticks, or
        // 144 s. The loop restarts when the text changes and stops when the composable leaves.
        var tick by remember { mutableIntStateOf(0) }
        LaunchedEffect(text) {
            while (true) {
                delay(12_000)
                tick = (tick + 1) % spots.size
            }
        }
        // سه نمونه از واترمارک با شیفت فازی
        repeat(3) { index ->
            val shift = (tick + index * 4) % spots.size
            // Copies sit four spots apart: at tick 0 they use spots 0, 4 and 8, and at tick 1
            // spots 1, 5 and 9.
            val spot = spots[shift]
            // Offsets are fractions of the box: 0.5 of a 1000 px width gives 500 px.
            val xPx = (spot.first * w).toInt()
            val yPx = (spot.second * h).toInt()
            // Rotation is ((index*4 + tick)*3 mod 5 − 2) × 6, which is always one of −12, −6, 0, 6
            // or 12 degrees. At tick 0 the three copies get −12, 0 and 12.
            val rotation = ((index * 4 + tick) * 3 % 5 - 2).toFloat() * 6f
            Text(
                text = text,
                modifier = Modifier
                    .offset { IntOffset(xPx, yPx) }
                    .rotate(rotation)
                    .background(
                        color = Color.Black.copy(alpha = 0.28f),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.White.copy(alpha = 0.60f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// ── helpers استخراج URL ──────────────────────────────────────────────────────

fun looksLikeDirectMedia(url: String?): Boolean {
    // True only when the path, with the query and one trailing slash removed, ends in a known
    // audio or video extension, in any letter case. Example: 'clip.MP4?t=1' becomes 'clip.MP4',
    // which gives true; 'clip.mp4.html' gives false.
    if (url.isNullOrBlank()) return false
    val clean = url.substringBefore('?').removeSuffix("/")
    return ALL_MEDIA_EXTENSIONS.any { clean.endsWith(".$it", ignoreCase = true) }
}

/**
 * Checks substrings anywhere in the URL, not just the extension, so a URL that mentions 'mplst' or
 * 'iranhls', even in its query, counts as HLS. rememberInAppPlayer uses this to pick its media
 * source.
 */
fun isHlsPlaylistUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val lower = url.lowercase()
    return lower.contains(".m3u8") || lower.contains("mplst") || lower.contains("iranhls")
}

/**
 * Combines the video-only extension test on the path without its query with substring checks on
 * the whole lowercased URL, so '.m3u8' or '.mpd' inside a query also match.
 */
fun isVideoMediaUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val clean = url.substringBefore('?').removeSuffix("/")
    val lower = url.lowercase()
    return VIDEO_MEDIA_EXTENSIONS.any { clean.endsWith(".$it", ignoreCase = true) } ||
            lower.contains(".m3u8") || lower.contains(".mpd") ||
            lower.contains("/mplst/") || lower.contains("iranhls")
}

/**
 * Unwraps ContextWrapper layers until an Activity is found. It returns null if it first reaches a
 * context that is not a wrapper, such as an application context.
 */
fun Context.findActivity(): Activity? {
    var ctx: Context = this
    while (ctx !is Activity) {
        if (ctx !is ContextWrapper) return null
        ctx = ctx.baseContext
    }
    return ctx
}

/**
 * Both substrings are matched anywhere in the text, ignoring case.
 */
fun isIraniEmbedUrl(url: String?): Boolean =
    !url.isNullOrBlank() && url.contains("iranhls", ignoreCase = true) &&
            url.contains("/embed/", ignoreCase = true)

/**
 * A string that already looks like an embed address is returned unchanged. Otherwise the first
 * /Video/Embed/ or /embed/ path with an id of at least 8 letters, digits, '_' or '-' is rebuilt on
 * the stream host.
 */
fun extractIraniEmbedUrl(content: String?): String? {
    if (content.isNullOrBlank()) return null
    if (isIraniEmbedUrl(content)) return content
    val match = iraniEmbedRegex.find(content)
    return match?.let { "https://stream.iranhls.com/Video/Embed/${it.groupValues[1]}" }
}

/**
 * Returns the whole script element, attributes included, only when its src mentions iranhls and
 * only whitespace lies between its tags.
 */
fun extractIraniScriptTag(content: String?): String? {
    if (content.isNullOrBlank()) return null
    val match = iraniScriptTagRegex.find(content)
    return match?.value
}

/**
 * Any mention of aparat.com counts; the path is not checked.
 */
fun isAparatEmbedUrl(url: String?): Boolean =
    !url.isNullOrBlank() && url.contains("aparat.com", ignoreCase = true)

/**
 * The regex takes an id of at least 4 characters after embed/ or v/ and rebuilds the embed form,
 * so /v/ pages and embed pages give the same result. If that fails, text that still contains
 * aparat.com/embed/ is returned unchanged, for example when the id has only 3 characters.
 */
fun extractAparatEmbedUrl(content: String?): String? {
    if (content.isNullOrBlank()) return null
    return aparatEmbedRegex.find(content)?.let { "https://www.aparat.com/embed/${it.groupValues[1]}" }
        ?: if (isAparatEmbedUrl(content) && content.contains("aparat.com/embed/", ignoreCase = true)) content else null
}

/**
 * Matches one of five tag names followed by whitespace, '>' or '/', so '<video>' and '<iframe
 * src=' match but '<videos>' does not.
 */
fun hasInlineMediaHtml(content: String?): Boolean =
    !content.isNullOrBlank() && inlineMediaTagRegex.containsMatchIn(content)

/**
 * Video-only extensions, used by isVideoMediaUrl.
 */
private val VIDEO_MEDIA_EXTENSIONS = listOf("mp4", "m4v", "webm", "mkv", "mov", "avi", "3gp", "ts", "m3u8", "mpd")
/**
 * The video list plus audio extensions, used by looksLikeDirectMedia.
 */
private val ALL_MEDIA_EXTENSIONS = listOf(
    "mp4", "m4v", "webm", "mkv", "mov", "avi", "3gp", "ts", "m3u8", "mpd",
    "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac"
)
/**
 * Capture group 1 is the id that extractIraniEmbedUrl places on the stream host.
 */
private val iraniEmbedRegex = Regex("(?:/Video/Embed/|/embed/)([A-Za-z0-9_-]{8,})", RegexOption.IGNORE_CASE)
private val iraniScriptTagRegex = Regex("<script[^>]*src=[\"'][^\"']*iranhls[^\"']*[\"'][^>]*>\\s*</script>", RegexOption.IGNORE_CASE)
/**
 * Capture group 1 is the video id that extractAparatEmbedUrl and buildAparatFrameUrl use.
 */
private val aparatEmbedRegex = Regex("(?:aparat\\.com/embed/|aparat\\.com/v/)([A-Za-z0-9_-]{4,})", RegexOption.IGNORE_CASE)
/**
 * Used by hasInlineMediaHtml to decide between inline-HTML mode and the other web paths.
 */
private val inlineMediaTagRegex = Regex("<(audio|video|source|embed|iframe)(\\s|>|/)", RegexOption.IGNORE_CASE)

/**
 * Returns a holder whose player is null for a blank URL. Otherwise the player is a prepared
 * ExoPlayer that starts as soon as it is ready. A new player is built whenever videoUrl changes,
 * and the old one is released.
 */
@Composable
fun rememberInAppPlayer(
    videoUrl: String?
): InAppPlayer {
    val context = LocalContext.current
    // One HTTP factory per context: 15 s to connect, 20 s per read, and redirects allowed between
    // http and https.
    val dataSourceFactory = remember(context) {
        DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Mobile Safari/537.36")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
    }
    val inAppPlayer = remember(videoUrl) {
        if (videoUrl.isNullOrBlank()) {
            InAppPlayer(null)
        } else {
            // DefaultDataSource handles local schemes such as file, asset and content itself, and
            // passes network URIs to the HTTP factory above.
            val upstreamFactory = DefaultDataSource.Factory(context, dataSourceFactory)
            InAppPlayer(
                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(
                        if (isHlsPlaylistUrl(videoUrl)) {
                            // URLs that isHlsPlaylistUrl accepts always go through the HLS
                            // factory, so addresses marked only by 'mplst' or 'iranhls' are still
                            // parsed as playlists.
                            HlsMediaSource.Factory(upstreamFactory)
                        } else {
                            DefaultMediaSourceFactory(context)
                                .setDataSourceFactory(upstreamFactory)
                        }
                    )
                    .build()
                    .apply {
                        // The URL is trimmed only here; the HLS check above saw the untrimmed
                        // string.
                        setMediaItem(MediaItem.fromUri(videoUrl.trim()))
                        prepare()
                        playWhenReady = true
                    }
            )
        }
    }
    // onDispose captures the holder from the composition that created the effect. So on a URL
    // change it releases the previous player, not the new one, and leaving composition releases
    // the current one.
    DisposableEffect(videoUrl) {
        onDispose {
            inAppPlayer.player?.release()
        }
    }
    // The listener is added once per URL. State becomes READY when playback actually starts and
    // ENDED at the end. An error sets ERROR only when the state is READY, so failures before
    // playback first starts leave the state unchanged.
    LaunchedEffect(videoUrl) {
        inAppPlayer.player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    inAppPlayer.playbackState = CurrentPlaybackState.ENDED
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (inAppPlayer.playbackState == CurrentPlaybackState.READY) {
                    inAppPlayer.playbackState = CurrentPlaybackState.ERROR
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    inAppPlayer.playbackState = CurrentPlaybackState.READY
                }
            }
        })
    }
    return inAppPlayer
}

/**
 * Hides the status and navigation bars while immersive is true and shows them otherwise. onDispose
 * always shows them, so on each flag change the old effect shows the bars before the new one
 * applies its choice, and leaving composition restores them.
 */
@Composable
fun PlayerImmersiveEffect(immersive: Boolean) {
    val context = LocalContext.current
    val activity = context.findActivity()
    DisposableEffect(immersive) {
        val window = activity?.window
        if (window != null) {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            if (immersive) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
        onDispose {
            val disposeWindow = activity?.window
            if (disposeWindow != null) {
                WindowInsetsControllerCompat(disposeWindow, disposeWindow.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
