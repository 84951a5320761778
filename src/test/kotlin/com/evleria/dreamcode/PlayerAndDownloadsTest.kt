/*
 * Plays a purchased course, a locked course and a podcast through MainActivity, checking the
 * Compose screen and also the MainViewModel state together with its MediaController. Tests run on
 * a 411 by 1400 dp screen. The model helper pulls the activity's view model out through
 * onActivity, so a test can wait on the model's values and read the controller's queue, speed and
 * play state directly. Download checks compare file lengths with files/intro.mp3 in the server's
 * stubs directory, which is the file that both the course track and the podcast download are
 * checked against.
 */
package com.evleria.dreamcode

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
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
import org.junit.Assert.assertTrue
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

    private fun icon(desc: String) = compose.onNodeWithContentDescription(desc).performClick()
    private fun hasIcon(desc: String) = compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    /**
     * Turns a file URI into its path and returns that file's length, which is 0 when the file does
     * not exist.
     */
    private fun sizeOf(uri: String?) = File(Uri.parse(uri).path!!).length()
    private val introSize get() = File(host.server.stubsDir, "files/intro.mp3").length()
    /**
     * onActivity runs its block on the main thread before returning, so model is set by the time
     * it is read. The !! fails the test if no activity answered.
     */
    private fun ActivityScenario<MainActivity>.model(): MainViewModel {
        var model: MainViewModel? = null
        onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model!!
    }

    @Test
    fun purchasedCoursePlaysStepsAndDownloads(): Unit = with(compose) {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            // A lambda rather than a value, so each check reads mediaController again and still
            // finds a controller that connects after this line.
            val player = { model.mediaController!! }
            barItem("دوره‌های من")
            waitFor("دوره جامع مدیریت استرس")
            icon("پخش")
            waitFor("تمرین تصویری آرام‌سازی")

            onNode(hasText("استرس چیست؟") and hasClickAction()).performClick()
            // Tapping one step queues the whole course as three items, not only that step, and
            // playback starts.
            until { model.showMiniPlayer.value && player().mediaItemCount == 3 && model.isPlaying.value }
            // Paused, the queue stays where the steps below put it.
            icon("توقف")
            until { !player().playWhenReady }
            // Off the player, the mini player shows the course and its track, and opens the player.
            icon("Back")
            val miniPlayer = hasContentDescription("دوره جامع مدیریت استرس") and hasText("استرس چیست؟")
            until { onAllNodes(miniPlayer).fetchSemanticsNodes().isNotEmpty() }
            onNode(miniPlayer).performClick()

            icon("بعدی")
            // Next and previous must move the view model's index and the controller's item index
            // together, so both are checked in one condition.
            until { model.currentTrackIndex.value == 1 && player().currentMediaItemIndex == 1 }
            icon("قبلی")
            until { model.currentTrackIndex.value == 0 && player().currentMediaItemIndex == 0 }
            click("1x")
            // One tap on 1x moves the label to 1.25x, and the controller's speed must follow to
            // 1.25f.
            until { has("1.25x") && player().playbackParameters.speed == 1.25f }

            onAllNodesWithContentDescription("Download").onFirst().performClick()
            until { hasIcon("دانلود شده") }
            // single() also asserts that exactly one track counts as downloaded.
            val download = model.downloadedTracks.value.single().localUri
            assertEquals(introSize, sizeOf(download))

            // Played again, the downloaded track plays from its file.
            icon("پخش")
            until { player().playWhenReady }
            // Queue item 0 now points at the local file URI returned by the download, not at the
            // server.
            assertEquals(download, player().getMediaItemAt(0).localConfiguration!!.uri.toString())
            // The sleep timer pauses the player once its minutes have passed; a step restarts it.
            icon("تایمر خواب")
            icon("تایمر خواب")
            until { model.sleepTimerMinutes.value == 30 && has(" 30") }
            // idleFor advances the main looper's clock. After 15 minutes the timer still reads 30
            // and the player is still set to play, and after a second 15 minutes, 30 in all, the
            // minutes drop to 0 and playback is paused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
            assertTrue(model.sleepTimerMinutes.value == 30 && player().playWhenReady)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
            until { model.sleepTimerMinutes.value == 0 && !player().playWhenReady }

            icon("Back")
            barItem("دانلودها")
            waitFor("دروس دانلود شده")
            icon("More")
            click("حذف از دانلودها")
            waitFor("هنوز فایلی دانلود نشده است")
            // Removing the track from the downloads also deletes its file from disk.
            assertFalse(File(Uri.parse(download).path!!).exists())
        }
    }

    @Test
    fun lockedTrackIsRefusedAndAPodcastPlaysAndDownloads(): Unit = with(compose) {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            // A course not bought, opened in the player from the favourites.
            barItem("دوره‌های من")
            click("دوره‌های موجود")
            waitFor("مهارت گفتگوی مؤثر")
            // Every card has a favourite icon, so the icon is taken from the card whose ancestor
            // holds this course's title.
            onNode(hasContentDescription("علاقه‌مندی") and hasAnyAncestor(hasText("مهارت گفتگوی مؤثر"))).performClick()
            barItem("خانه")
            icon("منو")
            click("علاقه‌مندی‌ها")
            click("مهارت گفتگوی مؤثر")
            icon("پخش")
            // Play on a course not bought only raises a toast. The checks below show that its
            // steps are disabled, two lock icons appear, there is no mini player and the queue is
            // empty.
            until { ShadowToast.getTextOfLatestToast() == "برای بازشدن ادامه محتوا، لطفاً دوره را خریداری کنید." }
            waitFor("بیان احساسات")
            onNodeWithText("بیان احساسات").assertIsNotEnabled()
            assertEquals(2, onAllNodesWithContentDescription("قفل").fetchSemanticsNodes().size)
            assertFalse(model.showMiniPlayer.value)
            assertEquals(0, model.mediaController!!.mediaItemCount)

            scenario.back()
            scenario.back()
            waitFor("قسمت ۷: گفتگو درباره امید")
            click("قسمت ۷: گفتگو درباره امید")
            until { hasIcon("15 ثانیه بعد") }
            icon("پخش")
            until { model.showMiniPlayer.value && model.mediaController!!.mediaItemCount == 1 }
            // The podcast, unlike the downloaded course track, streams from the server URL of
            // files/intro.mp3.
            assertEquals("${host.server.baseUrl}files/intro.mp3", model.mediaController!!.getMediaItemAt(0).localConfiguration!!.uri.toString())
            assertEquals("قسمت ۷: گفتگو درباره امید", model.lastPlayedSubtitle.value)
            click("دانلود")
            waitFor("دانلود شده")
            // After the download, the file at the path the model gives for podcast 21 has the same
            // length as intro.mp3.
            assertEquals(introSize, sizeOf(model.getPodcastDownloadPath(21)))
        }
    }
}
