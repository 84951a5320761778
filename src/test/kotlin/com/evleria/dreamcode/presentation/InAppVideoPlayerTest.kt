/*
 * Shows VideoPlayerBox with a direct video URL and an HTML fallback, finds the WebView it places
 * in the activity's view tree, and checks that this WebView loaded the direct URL. It then removes
 * the box from the composition by clearing shown, and checks that the WebView was destroyed.
 */
package com.evleria.dreamcode.presentation

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InAppVideoPlayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aDirectLinkThePlayerFailedOnOpensInTheWebViewWhichIsDestroyedWhenItLeaves() {
        val url = "https://video.example/lessons/intro.mp4"
        // This is Compose state, so setting it to false later recomposes and drops VideoPlayerBox;
        // that removal is what must destroy the WebView.
        val shown = mutableStateOf(true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            // As the video screen passes it once its player has failed on the link.
            controller.get().setContent {
                if (shown.value) {
                    VideoPlayerBox(
                        Modifier, null, "درس", "", "00:01", showOverlay = true, showBrowserButton = true,
                        isFullscreen = false, onToggleFullscreen = {}, onOpenBrowser = {}, placeholderText = "",
                        directVideoUrl = url, htmlFallback = "<p>درس ویدیویی</p>",
                    )
                }
            }
            compose.waitForIdle()
            // After idling, the WebView must already be attached under the decor view; a null here
            // fails the test.
            val web = controller.get().window.decorView.webView()!!
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            shown.value = false
            compose.waitForIdle()
            assertTrue(shadowOf(web).wasDestroyCalled())
        }
    }
}
