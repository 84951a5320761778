package com.evleria.dreamcode

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.playback.AudioPlaybackService
import com.evleria.dreamcode.stubs.AudioShopStubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part for tests of the whole app, which Robolectric does not do by itself: the local
 * server in its seed state, a network with internet, and the app's playback service bound for the
 * view model's MediaController (destroyed after the test, so that its media session goes too).
 */
class AppHost : ExternalResource() {
    lateinit var server: AudioShopStubServer
    private lateinit var service: ServiceController<AudioPlaybackService>

    override fun before() {
        server = TestServer.reset()
        // A process has one Application, Robolectric makes one a test: the view-model factory and
        // FileProvider must not keep an earlier one (or its folders) in their statics.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        service = Robolectric.buildService(AudioPlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlaybackService::class.java), binder)
    }

    override fun after() {
        shadowOf(Looper.getMainLooper()).idle()
        service.destroy()
    }

    /** Signs in through the app's own repository, as an earlier session of the app would have. */
    fun signIn(email: String = "ali@example.com", password: String = "ali-pass-1") = runBlocking {
        AudioShopRepository.getInstance(ApplicationProvider.getApplicationContext()).login(email, password).getOrThrow()
    }
}

/** Waits, while the app's background work comes back, until a node that [m] matches is shown. */
fun ComposeTestRule.await(m: SemanticsMatcher, ms: Long = 15_000) = waitUntil(ms) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
fun ComposeTestRule.gone(m: SemanticsMatcher) = waitUntil(15_000) { onAllNodes(m).fetchSemanticsNodes().isEmpty() }
fun ComposeTestRule.click(m: SemanticsMatcher) = await(m).also { onNode(m).performClick() }
fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Closes the update dialog that the app opens at start (the seed's version is newer) with "later". */
fun ComposeTestRule.dismissUpdate() = click(hasText("بعداً"))

// Finders and waits that the tests of the app's jobs share.

/** Waits for a condition on the app, letting the main looper run meanwhile. */
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(15_000) { waitForIdle(); condition() }
fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.waitFor(text: String) = until { has(text) }
/** Clicks the text outside any dialog: the update dialog (the server has a newer version) may be open. */
fun ComposeTestRule.click(text: String) = onNode(hasText(text) and !hasAnyAncestor(isDialog())).performClick()
/** The first WebView in this view's tree, or null. */
fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }
/** A bottom-bar item, whose icon is described by its label (the drawer has items of the same text). */
fun ComposeTestRule.barItem(label: String) = onNode(hasText(label) and hasContentDescription(label)).performClick()
