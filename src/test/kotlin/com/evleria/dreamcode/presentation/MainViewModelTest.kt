/*
 * Drives MainViewModel against the test server. It covers password and OTP login, the home feed
 * and news paging, purchased products and favourites, coupon preview and checkout, consultation
 * chat, intent extras, the sleep timer and the update check. Each test builds its view models on
 * the Robolectric application. The init block gives the shadowed network an internet capability
 * and routes binds of AudioPlaybackService to the service instance built here. Asynchronous
 * results are awaited with until, which keeps idling the main looper. tearDown idles the looper
 * once more before it destroys the service.
 */
package com.evleria.dreamcode.presentation

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.TestServer
import com.evleria.dreamcode.domain.model.NotificationButton
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.playback.AudioPlaybackService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class MainViewModelTest {
    private val server = TestServer.reset()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The service is built once per test instance, so the binder registered in init and the
     * service destroyed in tearDown are the same object.
     */
    private val service = Robolectric.buildService(AudioPlaybackService::class.java).create()

    init {
        // The host's part: the network has internet, and binding the playback service reaches it.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlaybackService::class.java), binder)
    }

    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle() // lets the controllers finish connecting first
        service.destroy()
    }

    /** Runs the main looper, where the view model's coroutines resume, until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // A 30 second deadline, so a condition that never holds fails with "timed out" instead of
        // hanging the run.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets work on other threads, such as the server's request threads,
            // make progress between idles.
            Thread.sleep(5)
        }
    }

    /**
     * Returns a view model that is already signed in through the password login, for tests that
     * need an authenticated user.
     */
    private fun signedIn() = MainViewModel(app).apply {
        login("ali@example.com", "ali-pass-1")
        until { loginState.value == LoginState.Success }
    }

    @Test
    fun otpLoginAndLogout() {
        val vm = MainViewModel(app)
        assertEquals(LoginState.Idle, vm.loginState.value)
        vm.sendOtp("09120000001")
        until { vm.loginState.value == LoginState.OtpSent("09120000001") }
        // A wrong code must first give an Error state. The code read from the server with otpFor
        // is then accepted.
        vm.verifyOtp("09120000001", "000000")
        until { vm.loginState.value is LoginState.Error }
        vm.verifyOtp("09120000001", server.otpFor("09120000001")!!)
        until { vm.loginState.value == LoginState.Success }
        // In the server's data, this phone signs in as user id 1.
        assertEquals(1, vm.currentUser.value?.id)
        assertEquals("09120000001", vm.userPhone.value)

        vm.logout()
        assertNull(vm.currentUser.value)
        // A fresh view model starts Idle after the logout, so the logout also cleared whatever a
        // new instance would restore.
        assertEquals(LoginState.Idle, MainViewModel(app).loginState.value)
    }

    @Test
    fun homeDataThenNewsPages() {
        val vm = MainViewModel(app)
        vm.fetchHomeData()
        until { vm.videos.value.isNotEmpty() && vm.storeTitle.value == "فروشگاه دوره‌ها" }
        // The sizes are for banners, news, podcasts, articles and videos, in that order: two
        // banners and five items in each list.
        assertEquals(listOf(2, 5, 5, 5, 5), listOf(vm.banners, vm.news, vm.podcasts, vm.articles, vm.videos).map { it.value.size })

        vm.loadMoreNews()
        until { !vm.isLoadingMoreNews.value }
        // After one more page, the news list holds ids 11 to 17 in order and more is still
        // reported. Only the next load turns hasMoreNews off, and it leaves seven items.
        assertEquals((11..17).toList(), vm.news.value.map { it.id })
        assertTrue(vm.hasMoreNews.value)
        vm.loadMoreNews()
        until { !vm.hasMoreNews.value }
        assertEquals(7, vm.news.value.size)
    }

    @Test
    fun purchasedProductsFollowTheUserAndTheCatalogueNeedsNone() {
        val vm = MainViewModel(app)
        // A collector stays on products while the test runs, so its value follows the sign-in and
        // sign-out below.
        vm.viewModelScope.launch { vm.products.collect {} }
        vm.fetchAllProducts()
        until { !vm.isAllProductsLoading.value }
        assertEquals(6, vm.allProducts.value.size)
        vm.fetchProducts()
        // With no user signed in, fetchProducts leaves the loading flag off at once.
        assertFalse(vm.isProductsLoading.value)

        vm.login("ali@example.com", "ali-pass-1")
        until { vm.products.value.isNotEmpty() }
        // In the server's data, this user owns only product 102.
        assertEquals(listOf(102), vm.products.value.map { it.id })
        vm.logout()
        until { vm.products.value.isEmpty() }
    }

    @Test
    fun favoritesOutliveTheViewModel() {
        val product = Product(102, "دوره جامع مدیریت استرس", "img", "", "publish")
        // The favourite is toggled on one instance and read on a new one, so it must be persisted
        // outside the view model. Its id is "product_" followed by the product id.
        MainViewModel(app).toggleFavoriteProduct(product)
        val vm = MainViewModel(app)
        assertEquals(listOf("product_102"), vm.favorites.value.map { it.id })
        vm.toggleFavoriteProduct(product)
        assertTrue(MainViewModel(app).favorites.value.isEmpty())
    }

    @Test
    fun couponPreviewAndCheckout() {
        val vm = signedIn()
        // An unknown coupon sets couponError with the code quoted. The second preview sends OFF20
        // with spaces around it and still applies the coupon, giving a total of 632000.
        vm.previewCheckout(104, "NOPE")
        until { !vm.isCheckoutPreviewLoading.value }
        assertEquals("کد تخفیف «NOPE» معتبر نیست", vm.couponError.value)
        vm.previewCheckout(104, " OFF20 ")
        until { !vm.isCheckoutPreviewLoading.value }
        assertEquals(632000.0, vm.checkoutPreview.value!!.total, 0.0)

        // The SnappPay gateway redirects to the server's pay page and opens it in the browser. The
        // ZPal gateway on product 103 does not open in the browser. Product 101 completes without
        // a payment and sets freePurchaseCompleted.
        vm.startCheckout(104, "WC_Gateway_SnappPay", "")
        until { !vm.isPaymentLoading.value }
        assertTrue(vm.paymentRedirect.value!!.openInBrowser)
        assertTrue(vm.paymentRedirect.value!!.url.startsWith(server.baseUrl + "pay/"))
        vm.startCheckout(103, "WC_ZPal", "")
        until { !vm.isPaymentLoading.value }
        assertFalse(vm.paymentRedirect.value!!.openInBrowser)

        vm.startCheckout(101, "WC_ZPal", "")
        until { !vm.isPaymentLoading.value }
        assertTrue(vm.freePurchaseCompleted.value)
    }

    @Test
    fun chatOpensSendsAndPolls() {
        val vm = signedIn()
        vm.loadConsultations()
        // This user has one unread message in the server's data. Opening chat 201 marks it read,
        // loads five messages and marks the chat active.
        until { vm.totalConsultationUnread.value == 1 }
        vm.openChat(201)
        until { vm.totalConsultationUnread.value == 0 }
        assertEquals(5, vm.chatMessages.value.size)
        assertTrue(vm.chatActive.value)

        // The spaces around the text are trimmed before the message is stored and shown.
        vm.sendChatText(201, "  سلام  ")
        until { vm.chatMessages.value.size == 6 }
        assertEquals("سلام", vm.chatMessages.value.last().content)
        val reply = server.addAdviserReply(201, "پاسخ مشاور")
        // pollChat is a suspend function called directly here. It must append only the new adviser
        // message, taking the count from six to seven.
        runBlocking { vm.pollChat(201) }
        assertEquals(reply, vm.chatMessages.value.last().id)
        assertEquals(7, vm.chatMessages.value.size)
    }

    @Test
    fun intentExtrasOpenAChatOrANotification() {
        val vm = MainViewModel(app)
        // chat_product_id arrives as a string and is exposed as an Int; consumePendingChatProduct
        // clears it back to null.
        vm.consumeIntentExtras(Bundle().apply { putString("chat_product_id", "201") })
        assertEquals(201, vm.pendingChatProductId.value)
        vm.consumePendingChatProduct()
        assertNull(vm.pendingChatProductId.value)

        vm.consumeIntentExtras(Bundle().apply {
            putString("notif_title", "دوره تازه")
            putString("notif_body", "متن")
            putString("notif_msg_id", "m-1")
            // notif_buttons is a JSON array. Its entries become NotificationButton values both on
            // the detail shown and in the stored notification.
            putString("notif_buttons", """[{"text":"ببینید","link":"https://x.example/"}]""")
        })
        val button = NotificationButton("ببینید", "https://x.example/")
        assertEquals(listOf(button), vm.notificationDetail.value!!.buttons)
        // Read once: a live Room flow can miss a write made while it is still subscribing.
        val stored = { runBlocking { vm.repository.getStoredNotifications().first() } }
        until { stored().isNotEmpty() }
        assertEquals(listOf(button), stored().single().buttons)
        assertEquals("دوره تازه", stored().single().title)
    }

    @Test
    fun sleepTimerCyclesAndRunsOut() {
        val vm = MainViewModel(app)
        // The first five calls step the timer through 15, 30, 45 and 60 minutes and then back to
        // 0. The sixth call sets 15 again.
        assertEquals(listOf(15, 30, 45, 60, 0), List(5) { vm.cycleSleepTimer(); vm.sleepTimerMinutes.value })
        vm.cycleSleepTimer()
        // Advancing the main looper's clock by 15 minutes lets the timer run out and return to 0
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals(0, vm.sleepTimerMinutes.value)
    }

    @Test
    fun appUpdateFromTheServersVersion() {
        val vm = MainViewModel(app)
        vm.checkForAppUpdate()
        until { vm.updateCheckDone.value }
        // The server reports version code 3, and the view model reports it as an available update.
        assertTrue(vm.updateAvailable.value)
        assertEquals(3, vm.updateInfo.value?.versionCode)
    }
}
