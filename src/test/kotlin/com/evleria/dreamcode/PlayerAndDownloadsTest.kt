package com.evleria.dreamcode

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.presentation.MainViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class PlayerAndDownloadsTest {
    @get:Rule
    val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun hasIcon(desc: String) = compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    // The update dialog (the server has a newer version) may be open over the screens.
    private fun click(text: String) = compose.onNode(hasText(text) and !hasAnyAncestor(isDialog())).performClick()
    private fun icon(desc: String) = compose.onNodeWithContentDescription(desc).performClick()
    private fun barItem(label: String) = compose.onNode(hasText(label) and hasContentDescription(label)).performClick()
    private fun ActivityScenario<MainActivity>.model(): MainViewModel {
        var model: MainViewModel? = null
        onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model!!
    }

    @Test
    fun purchasedCoursePlaysStepsAndDownloads() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            barItem("دوره‌های من")
            waitFor("دوره جامع مدیریت استرس")
            icon("پخش")
            waitFor("تمرین تصویری آرام‌سازی")
            waitFor("بدن و استرس")

            compose.onNode(hasText("استرس چیست؟") and hasClickAction()).performClick()
            until { model.showMiniPlayer.value && model.mediaController?.mediaItemCount == 3 }
            // Off the player, the mini player shows the course and its track, and opens the player.
            icon("Back")
            val miniPlayer = hasContentDescription("دوره جامع مدیریت استرس") and hasText("استرس چیست؟")
            until { compose.onAllNodes(miniPlayer).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(miniPlayer).performClick()

            icon("بعدی")
            until { model.currentTrackIndex.value == 1 && model.mediaController?.currentMediaItemIndex == 1 }
            icon("قبلی")
            until { model.currentTrackIndex.value == 0 && model.mediaController?.currentMediaItemIndex == 0 }
            click("1x")
            until { has("1.25x") && model.mediaController?.playbackParameters?.speed == 1.25f }

            compose.onAllNodesWithContentDescription("Download").onFirst().performClick()
            until { hasIcon("دانلود شده") }
            val file = File(Uri.parse(model.downloadedTracks.value.single().localUri).path!!)
            assertEquals(File(host.server.stubsDir, "files/intro.mp3").length(), file.length())

            // The sleep timer pauses the player once its minutes have passed.
            icon("تایمر خواب")
            until { model.sleepTimerMinutes.value == 15 && has(" 15") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
            until { model.sleepTimerMinutes.value == 0 && model.mediaController?.playWhenReady == false }

            icon("Back")
            barItem("دانلودها")
            waitFor("دروس دانلود شده")
            icon("More")
            click("حذف از دانلودها")
            waitFor("هنوز فایلی دانلود نشده است")
            assertFalse(file.exists())
        }
    }

    @Test
    fun lockedTrackIsRefusedAndAPodcastPlaysAndDownloads() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            // A course not bought, opened in the player from the favourites.
            barItem("دوره‌های من")
            click("دوره‌های موجود")
            waitFor("مهارت گفتگوی مؤثر")
            compose.onNode(hasContentDescription("علاقه‌مندی") and hasAnyAncestor(hasText("مهارت گفتگوی مؤثر"))).performClick()
            barItem("خانه")
            icon("منو")
            click("علاقه‌مندی‌ها")
            click("مهارت گفتگوی مؤثر")
            icon("پخش")
            until { ShadowToast.getTextOfLatestToast() == "برای بازشدن ادامه محتوا، لطفاً دوره را خریداری کنید." }
            waitFor("بیان احساسات")
            compose.onNodeWithText("بیان احساسات").assertIsNotEnabled()
            assertEquals(2, compose.onAllNodesWithContentDescription("قفل").fetchSemanticsNodes().size)
            assertFalse(model.showMiniPlayer.value)
            assertEquals(0, model.mediaController?.mediaItemCount)

            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("قسمت ۷: گفتگو درباره امید")
            click("قسمت ۷: گفتگو درباره امید")
            waitFor("دانلود")
            icon("پخش")
            until { model.showMiniPlayer.value && model.mediaController?.mediaItemCount == 1 }
            assertEquals("${host.server.baseUrl}files/intro.mp3", model.mediaController!!.getMediaItemAt(0).localConfiguration!!.uri.toString())
            assertEquals("قسمت ۷: گفتگو درباره امید", model.lastPlayedSubtitle.value)
            click("دانلود")
            waitFor("دانلود شده")
            assertEquals(File(host.server.stubsDir, "files/intro.mp3").length(), File(Uri.parse(model.getPodcastDownloadPath(21)).path!!).length())
        }
    }
}
