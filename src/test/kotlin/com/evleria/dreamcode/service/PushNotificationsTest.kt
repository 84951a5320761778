/*
 * Exercises MyFirebaseMessagingService with the app running under AppHost. A background message
 * becomes a posted notification that is stored once, a foreground message shows an in-app popup
 * instead, and a new token is saved and registered for the signed-in user. Firebase is started by
 * hand before each test and deleted after it, and every use of service builds a new service
 * instance. Results are polled from three places: the shadow NotificationManager's tray, the count
 * of stored notification rows and the compose tree.
 */
package com.evleria.dreamcode.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.AppHost
import com.evleria.dreamcode.MainActivity
import com.evleria.dreamcode.R
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class PushNotificationsTest {
    @get:Rule
    val host = AppHost()

    @get:Rule
    // Effects start on the next frame, as on a device, not at once as by default in tests.
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    // Android creates the manifest's providers at process start; Robolectric does not.
    @Before
    fun startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.evleria.dreamcode.firebaseinitprovider")
    }

    @After
    fun stopFirebase() = FirebaseApp.getInstance().delete()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * A getter, so every use builds and creates a new service instance.
     */
    private val service get() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    /**
     * The number of notifications stored by the repository, read once from its flow.
     */
    private fun rows() = runBlocking { AudioShopRepository.getInstance(app).getStoredNotifications().first().size }
    /**
     * The Intent held by the notification's content PendingIntent, which is what a tap would
     * launch.
     */
    private fun tapIntent(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent
    /**
     * True if any node in the current compose tree has this text.
     */
    private fun seen(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun message(id: String, vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId(id).setData(data.toMap()).build()

    @Test
    fun backgroundMessageIsStoredOncePostedWithButtonsAndItsTapOpensTheDetailOrTheChat() {
        host.signIn()
        val buttons = """[{"text":"A","link":"https://a.example/"},{"text":"B"},{"text":"C","link":"https://c.example/"},{"text":"D","link":"https://d.example/"}]"""
        // Data keys win over the notification block; a missing data body takes the block's.
        val first = message(
            "m-1", "title" to "تخفیف ویژه", "gcm.n.e" to "1", "gcm.n.title" to "block title",
            "gcm.n.body" to "متن اعلان", "buttons" to buttons, "image" to "${host.server.baseUrl}files/news.png",
        )
        // The same message id arrives twice. It is posted both times, so the tray expects three
        // notifications, but it is stored only once, giving two rows.
        service.onMessageReceived(first)
        service.onMessageReceived(first)
        val missing = "${host.server.baseUrl}files/missing.png"
        // This image URL points at a file the server does not have.
        service.onMessageReceived(message("m-2", "title" to "پاسخ مشاور", "chat_product_id" to "201", "image" to missing))
        compose.waitUntil(15_000) { tray.size == 3 && rows() == 2 }

        // Found by its data title. Its body comes from gcm.n.body because the data has no body,
        // and the downloaded news.png is attached as the picture.
        val posted = tray.first { it.extras.getString(Notification.EXTRA_TITLE) == "تخفیف ویژه" }
        assertEquals(MyFirebaseMessagingService.CHANNEL_ID, posted.channelId)
        assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)
        assertEquals("متن اعلان", posted.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(posted.extras.containsKey(Notification.EXTRA_PICTURE))
        // At most three buttons are taken, and the one without a link is left out.
        assertEquals(listOf("A", "C"), posted.actions.map { it.title.toString() })
        val chat = tray.first { it.extras.getString(Notification.EXTRA_TITLE) == "پاسخ مشاور" }
        // An image that does not download leaves the big text style.
        assertEquals(Notification.BigTextStyle::class.java.name, chat.extras.getString(Notification.EXTRA_TEMPLATE))

        // Launching MainActivity with this notification's tap intent must show its detail,
        // including button D, which the notification itself left out.
        Robolectric.buildActivity(MainActivity::class.java, tapIntent(posted)).setup().use { activity ->
            compose.waitUntil(10_000) { seen("متن اعلان") && seen("D") }
            // Back from the detail, a recreated activity (a rotation) does not open it again.
            activity.get().onBackPressedDispatcher.onBackPressed()
            compose.waitUntil(10_000) { !seen("متن اعلان") }
            activity.recreate()
            compose.waitForIdle()
            assertFalse(seen("متن اعلان"))
            // A new intent on the running activity, from the chat notification, opens the chat of
            // consultation 201.
            activity.newIntent(tapIntent(chat))
            compose.waitUntil(10_000) { seen(CHAT_201) }
        }
        // Opening the notifications adds no rows.
        assertEquals(2, rows())
    }

    @Test
    fun foregroundMessageShowsThePopupUnstoredAndItsConfirmOpensTheChat() {
        host.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for a home-screen text, so the message arrives while the app is in the
            // foreground.
            compose.waitUntil(30_000) { seen("دوره عزت نفس منتشر شد") }
            service.onMessageReceived(message("m-3", "title" to "پیام مشاور", "body" to "پاسخ تازه", "chat_product_id" to "201"))
            compose.waitUntil(5_000) { seen("پاسخ تازه") }
            // The popup's confirm button opens the chat named by chat_product_id.
            compose.onNodeWithText("مشاهده چت").performClick()
            compose.waitUntil(10_000) { seen(CHAT_201) }
        }
        // A foreground message is neither stored nor posted to the tray.
        assertEquals(0, rows())
        assertTrue(tray.isEmpty())
    }

    @Test
    fun newTokenIsSavedAndRegisteredForTheSignedInUser() {
        host.signIn()
        service.onNewToken("device-token-1")
        // The token is registered for user 1, the signed-in user, and is also kept under fcm_token
        // in AudioShopPrefs.
        compose.waitUntil(10_000) { host.server.pushTokensOf(1) == listOf("device-token-1") }
        assertEquals("device-token-1", app.getSharedPreferences("AudioShopPrefs", Context.MODE_PRIVATE).getString("fcm_token", null))
    }

    // The last message of the seed's consultation 201, which its chat scrolls to.
    private val CHAT_201 = "پیام صوتی شما را شنیدم؛ فردا تمرین دوم را بفرستید."
}
