/*
 * Checks that a MediaController connected through the playback service's session token drives that
 * service's own session player. The items the controller sets are queued on the player in the same
 * order, and play() sets playWhenReady. Robolectric builds the service, and its binder is
 * registered by hand so that the controller's bind reaches it. The main looper is idled after the
 * controller is built and again after play(), so the connection and the commands are delivered.
 */
package com.evleria.dreamcode.playback

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AudioPlaybackServiceTest {

    @Test
    fun controllerOnTheSessionTokenQueuesAndPlaysOnTheSessionPlayer() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, AudioPlaybackService::class.java)
        // The host's part: Robolectric binds no service by itself, so the bind that
        // MediaController makes is answered with the service's own binder.
        val bindIntent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(AudioPlaybackService::class.java, bindIntent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindIntent, component, service.get().onBind(bindIntent)
        )

        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        // The controller connects through callbacks on the main looper, so the looper is idled
        // before future.get() reads the connected controller.
        shadowOf(Looper.getMainLooper()).idle()
        val controller = future.get()
        val base = TestServer.reset().baseUrl
        val uris = listOf("${base}files/intro.mp3", "${base}files/lesson.wav")
        controller.setMediaItems(uris.map { MediaItem.fromUri(it) })
        controller.play()
        shadowOf(Looper.getMainLooper()).idle()

        val player = service.get().sessions.single().player
        // Each queued item's URI is read back in index order and compared with the sent list, so
        // both the order and the count must match.
        assertEquals(uris, (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration?.uri.toString() })
        assertTrue(player.playWhenReady)
        // The controller is released before the service is destroyed, which ends the session it is
        // connected to.
        controller.release()
        service.destroy()
    }
}
