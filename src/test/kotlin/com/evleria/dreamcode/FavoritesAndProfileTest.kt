/*
 * Covers favourites and the profile through MainActivity with AppHost's shared waits. It
 * favourites a product, a podcast and an article, lists and opens them, removes one, and checks
 * after a relaunch that the removal persisted. The profile test checks the user details and unread
 * consultations. It sends a text, picks an image through an intent result, sees a polled adviser
 * reply and finds the expired chat read-only. Returning to the profile then shows the unread count
 * is gone.
 */
package com.evleria.dreamcode

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
// A phone-sized screen: the drawer's last items lie below the default 470dp one.
@Config(qualifiers = "w360dp-h800dp")
class FavoritesAndProfileTest {
    @get:Rule
    val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Holds the picked image; JUnit deletes it after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The same content description the favourite star uses in both states.
     */
    private val fav = "علاقه\u200cمندی"

    private fun click(m: SemanticsMatcher) = compose.click(m)
    private fun show(text: String) = compose.await(hasText(text, substring = true))
    private fun gone(m: SemanticsMatcher) = compose.gone(m)
    private fun bottom(label: String) = click(hasText(label) and hasContentDescription(label))
    /**
     * The menu button is on home only, so each call is made after returning home.
     */
    private fun drawer(label: String) = click(hasContentDescription("منو")).also { click(hasText(label) and hasClickAction()) }

    @Test
    fun favouritingAProductAPodcastAndAnArticleListsThemAndTheyOpenAndGo() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.dismissUpdate()
            bottom("دوره\u200cهای من")
            // hasAnyAncestor picks the star inside this course's card from the list's several
            // stars.
            click(hasContentDescription(fav) and hasAnyAncestor(hasText("دوره جامع مدیریت استرس")))
            app.back()
            drawer("پادکست\u200cها")
            click(hasText("قسمت ۷: گفتگو درباره امید"))
            click(hasContentDescription(fav))
            // Two backs: detail to list, then list to home.
            app.back(); app.back()
            drawer("مقالات")
            click(hasText("چرا گوش دادن سخت است؟"))
            click(hasContentDescription(fav))
            app.back(); app.back()

            drawer("علاقه\u200cمندی\u200cها")
            listOf("دوره جامع مدیریت استرس", "دوره صوتی", "قسمت ۷: گفتگو درباره امید", "پادکست", "چرا گوش دادن سخت است؟", "مقاله")
                .forEach { compose.await(hasText(it)) }
            // Opening an article from favourites leads to its detail, which has the star again.
            click(hasText("چرا گوش دادن سخت است؟"))
            compose.await(hasContentDescription(fav))
            app.back()
            // The remove button inside the podcast's row; its row must then disappear.
            click(hasContentDescription("حذف از علاقه\u200cمندی\u200cها") and hasAnyAncestor(hasText("قسمت ۷: گفتگو درباره امید")))
            gone(hasText("قسمت ۷: گفتگو درباره امید"))
        }
        // A new start reads the favourites back from where the app stored them.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.dismissUpdate()
            drawer("علاقه\u200cمندی\u200cها")
            show("چرا گوش دادن سخت است؟")
            show("دوره جامع مدیریت استرس")
            compose.onNode(hasText("قسمت ۷: گفتگو درباره امید")).assertDoesNotExist()
        }
    }

    @Test
    fun profileShowsTheUserAndUnreadConsultationsAndTheChatsSendOrAreReadOnly() {
        host.signIn()
        // Copies the sample image from the stub files, with the path taken relative to the test's
        // working directory.
        val image = tmp.newFile("picked.png").apply { File("stubs/files/chat-sample.png").copyTo(this, overwrite = true) }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.dismissUpdate()
            bottom("پروفایل")
            show("ali@example.com")
            show("09120000001")
            // One node with both texts: the consultations row merges its label with the unread
            // count 1.
            compose.await(hasText("مشاوره\u200cهای من") and hasText("1"))
            click(hasText("مشاوره\u200cهای من"))
            show("منقضی شده")
            click(hasText("مشاوره فردی ۳۰ روزه"))
            show("پیام صوتی شما را شنیدم")

            compose.onNode(hasSetTextAction()).performTextInput("تمرین دوم را فرستادم")
            click(hasContentDescription("ارسال"))
            show("تمرین دوم را فرستادم")
            // The attach button is the text field's clickable sibling without a content
            // description; the send button has one.
            compose.onNode(hasSetTextAction()).onSiblings()
                .filterToOne(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
            // Robolectric records the started-for-result intent; the test checks it is a content
            // picker and answers with the temp file's URI.
            app.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
            show("chat_")
            // The server stores the image as the chat's last message, with the sent text right
            // before it.
            assertEquals("image", host.server.chatOf(1, 201).last().type)
            assertEquals("تمرین دوم را فرستادم", host.server.chatOf(1, 201).dropLast(1).last().content)
            // The open chat polls: an adviser's reply comes in.
            host.server.addAdviserReply(201, "عکس را دیدم، عالی است")
            show("عکس را دیدم، عالی است")

            app.back()
            click(hasText("مشاوره تحصیلی"))
            show("بر اساس علاقه\u200cتان، رشته تجربی را پیشنهاد می\u200cکنم.")
            // The expired consultation shows its notice and has no text field.
            show("دوره مشاوره شما به پایان رسیده است؛ ارسال پیام غیرفعال است.")
            compose.onNode(hasSetTextAction()).assertDoesNotExist()
            app.back(); app.back()
            // The opened chat was read: the profile's count is gone.
            gone(hasText("مشاوره\u200cهای من") and hasText("1"))
        }
    }
}
