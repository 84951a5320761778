/*
 * Calls AudioShopRepository directly against the shared TestServer under Robolectric. It covers
 * login by code and by password, the per-account product and track caches, track locks and
 * downloads, checkout, chat, the stored notification inbox, and a refused connection. Each test
 * instance puts the server back in its seed state as it is constructed, while the repository comes
 * from getInstance on the application context. Calls return Result values, read with getOrThrow,
 * isSuccess or exceptionOrNull, and the message checks compare the exact text the user would see.
 */
package com.evleria.dreamcode.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.TestServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AudioShopRepositoryTest {
    /**
     * JUnit builds one instance per test method, so this property initializer resets the server
     * before every test.
     */
    private val server = TestServer.reset()
    private lateinit var repo: AudioShopRepository

    @Before
    fun setUp() {
        repo = AudioShopRepository.getInstance(ApplicationProvider.getApplicationContext<Context>())
    }

    /**
     * getOrThrow rethrows a failed login, so a test stops at its first sign-in if the login fails.
     */
    private fun signIn(email: String = "ali@example.com", password: String = "ali-pass-1") =
        runBlocking { repo.login(email, password).getOrThrow() }

    @Test
    fun otpAndPasswordLogin() = runBlocking {
        assertTrue(repo.sendOtp("09120000001").isSuccess)
        // otpFor reads the code the server issued for that number. The !! fails the test if none
        // was sent.
        val user = repo.verifyOtp("09120000001", server.otpFor("09120000001")!!).getOrThrow()
        assertEquals(1, user.id)
        assertEquals(user, repo.getSavedUser())
        assertEquals("کاربری با این شماره یافت نشد", repo.sendOtp("09350000000").exceptionOrNull()?.message)
        assertEquals("رمز عبور یا نام کاربری اشتباه است", repo.login("ali@example.com", "wrong").exceptionOrNull()?.message)
    }

    @Test
    fun productAndTrackCachesFollowTheAccount() = runBlocking {
        signIn()
        repo.fetchProducts().getOrThrow()
        // After the fetch, getOfflineProducts(1) holds only product 102, and fetching its tracks
        // caches three of them.
        assertEquals(listOf(102), repo.getOfflineProducts(1).first().map { it.id })
        repo.fetchAudioTracks(102).getOrThrow()
        assertEquals(3, repo.getOfflineTracks(102).first().size)

        // Signing in to a second account empties both caches, so nothing cached for the first
        // account stays visible.
        signIn("sara@example.com", "sara-pass-2")
        assertTrue(repo.getOfflineProducts(1).first().isEmpty())
        assertTrue(repo.getOfflineTracks(102).first().isEmpty())
    }

    @Test
    fun tracksKeepTheServersLockAndTheirDownloads() = runBlocking {
        signIn()
        repo.fetchAudioTracks(104).getOrThrow()
        assertTrue(repo.getOfflineTracks(104).first().all { it.locked })
        repo.fetchAudioTracks(102).getOrThrow()
        val first = repo.getOfflineTracks(102).first().first()
        assertFalse(first.locked)
        // The download URI is stored against the product id and the track title.
        repo.updateTrackLocalUri(102, first.title, "file:///downloads/a.mp3")

        // A second fetch from the server keeps the stored localUri, and the track then counts as
        // downloaded and appears in getDownloadedTracks.
        repo.fetchAudioTracks(102).getOrThrow()
        val again = repo.getOfflineTracks(102).first().single { it.title == first.title }
        assertEquals("file:///downloads/a.mp3", again.localUri)
        assertTrue(again.isDownloaded)
        assertEquals(listOf(first.title), repo.getDownloadedTracks().first().map { it.title })
    }

    @Test
    fun checkoutPreviewAndPurchase() = runBlocking {
        signIn()
        val plain = repo.getCheckoutPreview(104, null).getOrThrow()
        // 790,000 without a coupon, and OFF20 takes 20% off: 790,000 minus 158,000 gives 632,000.
        assertEquals(790000.0, plain.total, 0.0)
        assertFalse(plain.couponApplied)
        val withCoupon = repo.getCheckoutPreview(104, "OFF20").getOrThrow()
        assertTrue(withCoupon.couponApplied)
        assertEquals(632000.0, withCoupon.total, 0.0)

        // Course 101 is free, so its checkout needs no payment.
        assertFalse(repo.createCheckout(101, "WC_ZPal", null).getOrThrow().paymentRequired)

        val order = repo.createCheckout(104, "WC_ZPal", "OFF20").getOrThrow()
        assertTrue(order.paymentRequired)
        assertTrue(order.redirectUrl.startsWith(server.baseUrl))
        // Creating the order alone leaves the tracks locked. Only after the server marks the order
        // paid does the next fetch return them unlocked.
        repo.fetchAudioTracks(104).getOrThrow()
        assertTrue(repo.getOfflineTracks(104).first().all { it.locked })
        server.markOrderPaid(order.orderId)
        repo.fetchAudioTracks(104).getOrThrow()
        assertTrue(repo.getOfflineTracks(104).first().none { it.locked })
    }

    @Test
    fun chat() = runBlocking {
        signIn()
        val chat = repo.getChat(201).getOrThrow()
        assertTrue(chat.active)
        val sent = repo.sendChatText(201, "سلام").getOrThrow()
        assertEquals("سلام", sent.content)
        // Passing the last message id returns only newer messages, which here is just the message
        // sent above.
        assertEquals(listOf(sent.id), repo.getChat(201, chat.messages.last().id).getOrThrow().messages.map { it.id })
        assertTrue(repo.markChatRead(201).isSuccess)
        assertEquals(0, repo.getConsultations().getOrThrow().single { it.id == 201 }.unreadCount)

        // The file is 2 MiB plus one byte, a single byte over the limit, and the repository
        // refuses it with the size message.
        val big = File.createTempFile("big", ".png").apply { writeBytes(ByteArray(2 * 1024 * 1024 + 1)) }
        assertEquals("حجم فایل حداکثر ۲ مگابایت است", repo.sendChatMedia(201, "image", big, "").exceptionOrNull()?.message)
        val expired = repo.sendChatText(202, "سلام").exceptionOrNull()?.message
        // For chat 202 the failure must carry readable text rather than a message starting with
        // HTTP.
        assertTrue(expired!!.isNotBlank() && !expired.startsWith("HTTP"))
    }

    @Test
    fun notificationInbox() = runBlocking {
        val id = repo.saveNotification("عنوان", "متن", null, null, null, null, "m-1")
        assertTrue(id > 0)
        // Saving again with the same last argument, m-1, returns -1 and stores no second row.
        assertEquals(-1L, repo.saveNotification("عنوان", "متن", null, null, null, null, "m-1"))
        val stored = repo.getStoredNotifications().first().single()
        assertEquals("مشاهده", stored.buttonText)
        assertEquals(1, repo.getUnreadNotificationCount().first())
        repo.markAllNotificationsRead()
        assertEquals(0, repo.getUnreadNotificationCount().first())

        // These 205 saves use one argument fewer than the ones above, and only 200 of them are
        // listed.
        repeat(205) { repo.saveNotification("n$it", "", null, null, "b", null) }
        assertEquals(200, repo.getStoredNotifications().first().size)
    }

    @Test
    fun refusedConnectionAsksToCheckTheInternet() = runBlocking {
        // The port is kept so that the finally block restarts the server on the same address,
        // which later tests still use.
        val port = server.port
        server.stop()
        try {
            assertEquals(
                "لطفا اینترنت خود را بررسی کنید و از خاموش بودن VPN خود اطمینان حاصل کنید",
                repo.sendOtp("09120000001").exceptionOrNull()?.message
            )
        } finally {
            server.start(port)
        }
    }
}
