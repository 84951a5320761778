package com.evleria.dreamcode

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class ProductsAndPaymentTest {
    @get:Rule
    val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { has(text) }
    /** A condition on state outside the screen; waitForIdle lets the main looper run meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun buyButtonOf(title: String): SemanticsMatcher = hasText("خرید دوره") and hasAnyAncestor(hasText(title))

    @Test
    fun catalogueAndPurchasedTabsCourseCardsAndAFreeCourse() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasText("دوره‌های من") and hasContentDescription("دوره‌های من")).performClick()
            waitFor("دوره جامع مدیریت استرس")
            compose.onNodeWithText("دوره‌های خریداری شده").assertIsSelected()
            assertTrue(!has("مهارت گفتگوی مؤثر"))

            // A card opens its course page, whichever tab it is on.
            click("دوره جامع مدیریت استرس")
            // The description's shortcodes: a quote, a notice, the course card of 104 read from
            // the server, and a button.
            waitFor("— هانس سلیه")
            waitFor("این دوره یک درس ویدیویی دارد.")
            waitFor("برنامه روزانه برای باور به خود")
            waitFor("دوره عزت نفس را ببینید")
            click("عزت نفس در ۳۰ روز")
            waitFor("تمرین‌ها را پشت سر هم انجام دهید.")
            waitFor("گوش دادن و حرف زدن بهتر")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }

            click("دوره‌های موجود")
            waitFor("مهارت گفتگوی مؤثر")
            waitFor("دوره رایگان ذهن‌آگاهی")
            compose.onNode(buyButtonOf("دوره رایگان ذهن‌آگاهی")).performClick()
            waitFor("دریافت رایگان دوره")
            click("دریافت رایگان دوره")
            until { 101 in host.server.purchasedProductIds(1) }
            waitFor("دوره‌های خریداری شده")
            compose.onNodeWithText("دوره‌های خریداری شده").assertIsSelected()
            waitFor("دوره رایگان ذهن‌آگاهی")
            assertTrue(!has("مهارت گفتگوی مؤثر"))
        }
    }

    @Test
    fun paidCourseGatewaysCouponsAndRedirects() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasText("دوره‌های من") and hasContentDescription("دوره‌های من")).performClick()
            click("دوره‌های موجود")
            waitFor("عزت نفس در ۳۰ روز")
            compose.onNode(buyButtonOf("عزت نفس در ۳۰ روز")).performClick()
            waitFor("اسنپ‌پی")
            waitFor("زرین‌پال")
            waitFor("− 200,000 تومان")
            waitFor("790,000 تومان")

            val coupon = compose.onNode(hasSetTextAction())
            coupon.performTextReplacement("NOPE")
            click("اعمال")
            waitFor("کد تخفیف «NOPE» معتبر نیست")
            coupon.performTextReplacement("OFF20")
            click("اعمال")
            waitFor("632,000 تومان")
            waitFor("− 158,000 تومان")

            // SnappPay pays in the browser, with the coupon on the order.
            click("اسنپ‌پی")
            until { host.server.store.orders.isNotEmpty() }
            val order = host.server.store.orders.single()
            assertEquals("OFF20", order.couponCode)
            assertEquals(632_000.0, order.total, 0.0)
            until { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).peekNextStartedActivity() != null }
            val browser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals("${host.server.baseUrl}pay/${order.id}", browser.dataString)

            // Another gateway pays in the app's own web view.
            click("زرین‌پال")
            waitFor("پرداخت امن")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }

            // A coupon that covers the whole price turns the gateways into a free enrolment that
            // carries the coupon.
            waitFor("اعمال")
            compose.onNode(hasSetTextAction()).performTextReplacement("FULL100")
            click("اعمال")
            waitFor("دریافت رایگان دوره")
            click("دریافت رایگان دوره")
            until { 104 in host.server.purchasedProductIds(1) }
            waitFor("دوره‌های خریداری شده")
            compose.onNodeWithText("دوره‌های خریداری شده").assertIsSelected()
            waitFor("عزت نفس در ۳۰ روز")
        }
    }
}
