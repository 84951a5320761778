/*
 * Drives MainActivity end to end against the stub server that AppHost prepares. It covers login by
 * phone code and by email, logout, home's sections with their see-all lists, category filters,
 * paging and details, drawer items, bottom tabs and the text-scale setting. Each test first
 * dismisses the update dialog, and every helper waits up to 15 seconds because content arrives
 * from background work. Drawer items are selectable nodes, so text matchers exclude isSelectable
 * to avoid the drawer's item with the same text.
 */
package com.evleria.dreamcode

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Login and logout, home and its lists, the drawer and the bottom bar, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class AppShellTest {
    /**
     * Resets the stub server, marks the network as online and binds the playback service before
     * each test, and destroys the service after it.
     */
    @get:Rule
    val host = AppHost()

    /**
     * An empty rule sets no content; it attaches to the activity that each test launches through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Passes once at least one node matches; waitUntil throws a timeout exception after 15
     * seconds.
     */
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Waits for each text outside the drawer's items. */
    private fun shows(vararg texts: String) = texts.forEach { waitFor(hasText(it) and !isSelectable()) }

    /**
     * Waits first because performClick fails at once on a node that is not there yet.
     */
    private fun click(m: SemanticsMatcher) {
        waitFor(m)
        compose.onNode(m).performClick()
    }

    private fun click(text: String) = click(hasText(text) and !isSelectable())

    /** The server offers a newer version at every start: its dialog is put off first. */
    private fun later() = click("بعداً")

    /**
     * Captures the activity before Back so that callers can check isFinishing; waitForIdle lets
     * the navigation settle.
     */
    private fun ActivityScenario<MainActivity>.back(): Activity {
        lateinit var activity: Activity
        onActivity { activity = it; it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        return activity
    }

    /**
     * Waits for exactly five links so that home's five sections have all loaded and the index
     * picks the right one (0 courses to 4 articles); their vanishing then shows that home was
     * left.
     */
    private fun seeAll(section: Int) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("مشاهده بیشتر")).fetchSemanticsNodes().size == 5 }
        compose.onAllNodes(hasText("مشاهده بیشتر"))[section].performClick()
        gone("مشاهده بیشتر")
    }

    /** Opens the drawer and taps an item; one that opens a screen leaves home. */
    private fun drawer(item: String, leavesHome: Boolean = false) {
        // Home has a menu button; elsewhere the drawer is swiped open (from the right: RTL).
        if (compose.onAllNodes(hasContentDescription("منو")).fetchSemanticsNodes().isEmpty()) {
            compose.onRoot().performTouchInput { swipeLeft() }
        } else {
            click(hasContentDescription("منو"))
        }
        // assertIsDisplayed fails if the item lies off screen; the class's tall screen keeps every
        // drawer item visible.
        compose.onNode(hasText(item) and isSelectable()).assertIsDisplayed().performClick()
        // Waits for home's see-all links to disappear, which shows the new screen replaced home.
        if (leavesHome) gone("مشاهده بیشتر")
    }

    /**
     * The content description together with a click action picks the bottom-bar item rather than a
     * drawer or screen text.
     */
    private fun tab(label: String) = click(hasContentDescription(label) and hasClickAction())

    @Test
    fun phoneCodeLoginWithAWrongCodeFirst() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            later()
            shows("ورود به حساب کاربری")
            // Typed without the leading zero; the server keys the code by the full number below.
            compose.onNode(hasSetTextAction()).performTextInput("9120000001")
            click("دریافت کد تأیید")
            shows("تأیید و ورود")
            val code = host.server.otpFor("09120000001")!!
            // A wrong code first, so the error text is checked before the field is cleared and the
            // real code entered.
            compose.onNode(hasSetTextAction()).performTextInput("000000")
            click("تأیید و ورود")
            shows("کد وارد شده نامعتبر است.")
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNode(hasSetTextAction()).performTextInput(code)
            click("تأیید و ورود")
            shows("دوره عزت نفس منتشر شد")
            // Login is no longer on the stack: Back leaves the app.
            assertTrue(scenario.back().isFinishing)
        }
    }

    @Test
    fun emailLoginThenLogoutFromProfile() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            later()
            // The switch to email and password is the last button under the phone step's one.
            compose.onNode(hasText("دریافت کد تأیید")).onParent().onChildren().filter(hasClickAction()).onLast().performClick()
            waitFor(hasText("ورود"))
            // The two fields come in order: email first, then password.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("ali@example.com")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("ali-pass-1")
            click("ورود")
            shows("دوره عزت نفس منتشر شد")
            tab("پروفایل")
            shows("حساب کاربری", "ali@example.com")
            click("خروج از حساب کاربری")
            shows("ورود به حساب کاربری")
            // The whole graph is popped: Back does not re-enter the app.
            assertTrue(scenario.back().isFinishing)
        }
    }

    @Test
    fun homeShowsTheServerContentAndEachSeeAllOpensItsList() {
        // Signing in before launch makes the app start on home instead of login.
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            later()
            waitFor(hasContentDescription("جشنواره تخفیف دوره عزت نفس"))
            waitFor(hasContentDescription("پادکست\u200cهای تازه"))
            shows("دوره\u200cهای آموزشی", "دوره عزت نفس منتشر شد", "قسمت ۷: گفتگو درباره امید",
                "معرفی دوره مدیریت استرس", "چرا گوش دادن سخت است؟")
            val lists = listOf(
                "دوره‌های موجود" to "دوره رایگان ذهن‌آگاهی",
                "اخبار" to "دوره عزت نفس منتشر شد",
                "پادکست\u200cها" to "قسمت ۷: گفتگو درباره امید",
                "ویدیوهای آموزشی" to "معرفی دوره مدیریت استرس",
                "مقالات" to "چرا گوش دادن سخت است؟",
            )
            // Index i matches seeAll(i); the courses list marks its own title tab as selected,
            // while the other lists mark the "all" category chip and show their title.
            lists.forEachIndexed { i, (title, content) ->
                seeAll(i)
                if (i == 0) waitFor(hasText(title) and isSelected())
                else waitFor(hasText("همه") and isSelected()).also { shows(title) }
                shows(content)
                // Back returns to home, where the next seeAll waits for all five links again.
                scenario.back()
            }
            // A news item opens its detail, with the course card its text names.
            click("دوره عزت نفس منتشر شد")
            shows("جزئیات", "2025-03-07", "عزت نفس در ۳۰ روز")
        }
    }

    @Test
    fun listsFilterByCategoryLoadTheNextPageAndOpenDetails() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            later()
            // news: page 2, then the events category, then one item's detail
            seeAll(1)
            // These items lie beyond the first page, so they appear only after the list loads its
            // next page.
            shows("کارگاه حضوری", "کد تخفیف نوروزی")
            // isSelectable picks the category chip rather than a drawer item of the same text.
            click(hasText("رویدادها") and isSelectable())
            // Waits for an item outside the category to vanish, so the next check cannot pass on
            // the old list.
            gone("دوره عزت نفس منتشر شد")
            shows("وبینار رایگان مدیریت استرس", "همایش سالانه", "کارگاه حضوری")
            click("وبینار رایگان مدیریت استرس")
            shows("جزئیات", "2025-03-06")
            // Two backs: detail to list, then list to home.
            scenario.back(); scenario.back()
            // podcasts
            seeAll(2)
            shows("قسمت ۲: دوستی", "قسمت ۱: آغاز")
            click(hasText("روایت") and isSelectable())
            gone("قسمت ۷: گفتگو درباره امید")
            shows("قسمت ۵: روایت یک شکست", "قسمت ۳: مهاجرت", "قسمت ۱: آغاز")
            scenario.back()
            // videos, and a video's detail
            seeAll(3)
            shows("آرام‌سازی پیش از خواب")
            click(hasText("آموزشی") and isSelectable())
            gone("معرفی دوره مدیریت استرس")
            shows("تنفس جعبه‌ای", "کشش صبحگاهی", "آرام‌سازی پیش از خواب")
            click("تنفس جعبه‌ای")
            shows("تمرین کوتاه.")
            scenario.back(); scenario.back()
            // articles, and an article's detail
            seeAll(4)
            shows("مرز گذاشتن")
            click(hasText("سبک زندگی") and isSelectable())
            gone("چرا گوش دادن سخت است؟")
            shows("خواب خوب و ذهن آرام", "قدم زدن روزانه", "مرز گذاشتن")
            click("خواب خوب و ذهن آرام")
            shows("جزئیات", "2025-02-05")
        }
    }

    @Test
    fun drawerItemsAndBottomTabsOpenTheirScreensAndTextSettingsChangeTheScale() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            later()
            val screens = listOf(
                "دوره‌های من" to "دوره جامع مدیریت استرس",
                "پادکست‌ها" to "قسمت ۷: گفتگو درباره امید",
                "ویدیوها" to "ویدیوهای آموزشی",
                "اخبار" to "دوره عزت نفس منتشر شد",
                "مقالات" to "چرا گوش دادن سخت است؟",
                "علاقه‌مندی‌ها" to "علاقه‌مندی‌ها",
            )
            // Each drawer item opens its screen; Back returns to home, which is confirmed by its
            // see-all links.
            for ((item, content) in screens) {
                drawer(item, leavesHome = true)
                if (item == "دوره‌های من") waitFor(hasText("دوره‌های خریداری شده") and isSelected())
                shows(content)
                scenario.back()
                shows("مشاهده بیشتر")
            }
            // A second route home: the drawer's home item instead of Back.
            drawer("پادکست‌ها", leavesHome = true)
            waitFor(hasText("همه") and isSelected())
            drawer("خانه")
            shows("مشاهده بیشتر")

            // This drawer item checks for an update again; the server offers one, so the dialog
            // reopens and is put off.
            drawer("بررسی نسخه جدید")
            later()

            tab("دوره‌های من")
            waitFor(hasText("دوره‌های خریداری شده") and isSelected())
            tab("دانلودها")
            shows("هنوز فایلی دانلود نشده است")
            tab("پروفایل")
            shows("حساب کاربری", "ali@example.com")
            tab("خانه")
            shows("مشاهده بیشتر")

            // The slider is the only node with a SetProgress action; setting it to 5 is expected
            // to change the shown scale from 100% to 150%.
            drawer("تنظیمات متن")
            shows("100٪")
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
            shows("150٪")
        }
    }
}
