/*
 * Covers the course catalogue and checkout through MainActivity: the purchased and available tabs,
 * a course page whose description embeds other content, free enrolment, and paid checkout with
 * coupons and two payment routes. Assertions read the screen and also the state of the server
 * behind host, namely the purchased product ids of user 1 and the orders it stored. The started
 * shadow records the intents for activities the app starts, which is how a browser redirect is
 * seen. The webView helper finds the in-app page for the other gateway.
 */
package com.evleria.dreamcode

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /**
     * A getter, so each use fetches the application's shadow again and sees the current queue of
     * started activities.
     */
    private val started get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    /**
     * Every card has a purchase button, so it is picked by the ancestor that carries the given
     * title.
     */
    private fun buy(title: String) = compose.onNode(hasText("خرید دوره") and hasAnyAncestor(hasText(title))).performClick()
    /**
     * Succeeds once the purchased tab is the selected one. Both tests expect the app to switch
     * there after an enrolment.
     */
    private fun purchasedTabShown() = compose.until { compose.onAllNodes(hasText("دوره‌های خریداری شده") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Depth-first search: the view itself if it is a WebView, otherwise the first WebView found
     * among its children, or null.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    @Test
    fun catalogueAndPurchasedTabsCourseCardsAndAFreeCourse(): Unit = with(compose) {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            barItem("دوره‌های من")
            waitFor("دوره جامع مدیریت استرس")
            purchasedTabShown()
            // The purchased tab lists only bought courses, so a course that is only in the
            // catalogue is absent.
            assertFalse(has("مهارت گفتگوی مؤثر"))

            // A card opens its course page, on either tab. The description's shortcodes: a quote,
            // a notice, the card of course 104 read from the server, and a button.
            click("دوره جامع مدیریت استرس")
            waitFor("— هانس سلیه")
            waitFor("این دوره یک درس ویدیویی دارد.")
            waitFor("برنامه روزانه برای باور به خود")
            waitFor("دوره عزت نفس را ببینید")
            // Tapping the embedded card opens course 104's own page from inside the first one, so
            // two backs are needed to leave both pages.
            click("عزت نفس در ۳۰ روز")
            waitFor("تمرین‌ها را پشت سر هم انجام دهید.")
            waitFor("گوش دادن و حرف زدن بهتر")
            it.back()
            it.back()

            click("دوره‌های موجود")
            waitFor("مهارت گفتگوی مؤثر")
            buy("دوره رایگان ذهن‌آگاهی")
            waitFor("دریافت رایگان دوره")
            click("دریافت رایگان دوره")
            // Free enrolment must reach the server, with 101 listed for user 1, before the tab
            // switch is checked.
            until { 101 in host.server.purchasedProductIds(1) }
            purchasedTabShown()
            waitFor("دوره رایگان ذهن‌آگاهی")
            assertFalse(has("مهارت گفتگوی مؤثر"))
        }
    }

    @Test
    fun paidCourseGatewaysCouponsAndRedirects(): Unit = with(compose) {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            barItem("دوره‌های من")
            click("دوره‌های موجود")
            // A course already bought is refused at checkout, with no redirect.
            waitFor("دوره جامع مدیریت استرس")
            buy("دوره جامع مدیریت استرس")
            waitFor("اسنپ‌پی")
            click("اسنپ‌پی")
            waitFor("این دوره را قبلاً خریده‌اید")
            // The refusal starts no activity, so no browser redirect happens.
            assertEquals(null, started.peekNextStartedActivity())
            it.back()

            waitFor("عزت نفس در ۳۰ روز")
            buy("عزت نفس در ۳۰ روز")
            waitFor("زرین‌پال")
            // 790,000 is the price after the 200,000 shown off. With OFF20 applied, 158,000 (20%
            // of 790,000) comes off, leaving 632,000.
            waitFor("− 200,000 تومان")
            waitFor("790,000 تومان")
            // The coupon field is matched as the only node that accepts text, and it is reused for
            // both codes.
            val coupon = onNode(hasSetTextAction())
            coupon.performTextReplacement("NOPE")
            click("اعمال")
            waitFor("کد تخفیف «NOPE» معتبر نیست")
            coupon.performTextReplacement("OFF20")
            click("اعمال")
            waitFor("632,000 تومان")
            waitFor("− 158,000 تومان")

            // SnappPay pays in the browser, with the coupon on the order.
            click("اسنپ‌پی")
            until { started.peekNextStartedActivity() != null }
            // single() shows that the refused checkout above created no order. This one carries
            // the coupon and the reduced total.
            val order = host.server.store.orders.single()
            assertEquals("OFF20", order.couponCode)
            assertEquals(632_000.0, order.total, 0.0)
            val browser = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            // The browser intent opens pay/ plus the order id on the server's base URL.
            assertEquals("${host.server.baseUrl}pay/${order.id}", browser.dataString)

            // Another gateway pays in the app's own web view.
            click("زرین‌پال")
            waitFor("پرداخت امن")
            it.onActivity { a ->
                val url = shadowOf(a.window.decorView.webView()!!).lastLoadedUrl
                // This gateway creates a further order, and the in-app web view loads the pay URL
                // of the newest order.
                assertEquals("${host.server.baseUrl}pay/${host.server.store.orders.last().id}", url)
            }
            it.back()

            // A coupon that covers the whole price turns the gateways into a free enrolment that
            // carries the coupon.
            waitFor("اعمال")
            onNode(hasSetTextAction()).performTextReplacement("FULL100")
            click("اعمال")
            waitFor("دریافت رایگان دوره")
            click("دریافت رایگان دوره")
            // The full coupon needs no payment, and course 104 joins user 1's purchases on the
            // server.
            until { 104 in host.server.purchasedProductIds(1) }
            purchasedTabShown()
            waitFor("عزت نفس در ۳۰ روز")
        }
    }
}
