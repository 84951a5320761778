/*
 * Drives MainActivity under Robolectric through three flows: the notification inbox behind the
 * bell, the update dialog and its download, and the store button plus the product refetch that
 * follows a network callback. Each test launches the activity with ActivityScenario and acts on
 * the screen through the compose rule, mostly via the private click and gone wrappers. The first
 * and third tests call host.signIn before launch and dismissUpdate once the activity is up, while
 * the second test acts on the update dialog itself. The server behind host supplies the URLs and
 * files the assertions compare against.
 */
package com.evleria.dreamcode

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.data.repository.AudioShopRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class NotificationsUpdateStoreTest {
    @get:Rule
    val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application context is shared by the repository call, the shadow that records started
     * activities, and the ConnectivityManager lookup.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun click(m: SemanticsMatcher) = compose.click(m)
    private fun gone(m: SemanticsMatcher) = compose.gone(m)

    @Test
    fun storedNotificationsListUnreadOpenAndMarkAllReadClearsTheBell() {
        host.signIn()
        // Saved the way the messaging service saves an incoming push.
        runBlocking {
            val repo = AudioShopRepository.getInstance(app)
            // The last arguments, m1 and m2, differ. AudioShopRepositoryTest.notificationInbox
            // shows that a repeated value in that position is refused with -1, so two distinct
            // ones are needed for both rows to be stored.
            repo.saveNotification("وبینار پنجشنبه", "ثبت\u200cنام از امروز باز است", null, host.server.baseUrl, null, null, "m1")
            repo.saveNotification("تخفیف تازه", "کد OFF20 تا جمعه", null, null, null, null, "m2")
        }
        val bell = hasContentDescription("اعلان\u200cها")
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            compose.dismissUpdate()
            // The bell is matched together with the text 2, which is the unread count of the two
            // notifications saved above.
            click(bell and hasText("2"))
            compose.await(hasText("تخفیف تازه"))
            click(hasText("وبینار پنجشنبه"))
            compose.await(hasText("ثبت\u200cنام از امروز باز است"))
            compose.await(hasText("مشاهده"))
            s.back()
            click(hasText("خواندن همه"))
            gone(hasText("خواندن همه"))
            s.back()
            compose.await(bell)
            // After the inbox is marked read, the bell must carry no Text property at all. The
            // count disappears rather than showing 0.
            gone(bell and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        }
    }

    @Test
    fun aNewerVersionOpensTheUpdateDialogAndTheDownloadReachesInstall() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await(hasText("نسخه ۱.۱ با پخش ویدیو آماده است.", substring = true))
            click(hasText("دانلود"))
            // Drains every activity start queued by the download tap, so the nextStartedActivity
            // read below returns the intent from the install button.
            while (shadowOf(app).nextStartedActivity != null) Unit
            click(hasText("نصب الان"))
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The file saved as update.apk in the cache directory must match
            // stubs/files/app-release.apk byte for byte.
            assertArrayEquals(File("stubs/files/app-release.apk").readBytes(), File(app.cacheDir, "update.apk").readBytes())
        }
    }

    @Test
    fun storeButtonOpensTheStorePageAndANetworkCallbackRefetchesProducts() {
        host.signIn()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // The active network is given capabilities without NET_CAPABILITY_INTERNET, so at launch
        // the app shows the offline message and no products.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            compose.dismissUpdate()
            click(hasText("دوره\u200cهای من") and hasContentDescription("دوره\u200cهای من"))
            compose.await(hasText("اتصال اینترنت برقرار نیست"))
            compose.onNode(hasText("دوره جامع مدیریت استرس")).assertDoesNotExist()
            // Internet comes back without a capabilities callback: only the one below is sent.
            shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
            // Only onAvailable is sent, on the main thread, to every registered callback. The
            // product that then appears shows that this call alone makes the app fetch again.
            s.onActivity { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) } }
            compose.await(hasText("دوره جامع مدیریت استرس"))
            gone(hasText("اتصال اینترنت برقرار نیست"))

            click(hasContentDescription("فروشگاه دوره\u200cها"))
            compose.await(hasText("فروشگاه دوره\u200cها"))
            // The store page is the server's base URL plus shop/, loaded into the first WebView
            // found under the decor view.
            s.onActivity { assertEquals(host.server.baseUrl + "shop/", shadowOf(it.window.decorView.webView()).lastLoadedUrl) }
        }
    }
}
