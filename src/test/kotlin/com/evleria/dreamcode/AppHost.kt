package com.evleria.dreamcode

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.playback.AudioPlaybackService
import com.evleria.dreamcode.stubs.AudioShopStubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part for tests of the whole app, which Robolectric does not do by itself: the local
 * server in its seed state, a network with internet, and the app's playback service bound for the
 * view model's MediaController.
 */
object AppHost {
    fun prepare(): AudioShopStubServer {
        val server = TestServer.reset()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        val binder = Robolectric.buildService(AudioPlaybackService::class.java).create().get()
            .onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlaybackService::class.java), binder)
        return server
    }

    /** Signs in through the app's own repository, as an earlier session of the app would have. */
    fun signIn(email: String = "ali@example.com", password: String = "ali-pass-1") = runBlocking {
        AudioShopRepository.getInstance(ApplicationProvider.getApplicationContext()).login(email, password).getOrThrow()
    }
}
