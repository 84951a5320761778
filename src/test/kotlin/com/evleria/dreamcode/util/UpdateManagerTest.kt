/*
 * Checks UpdateManager against the test server. The APK URL from the app-version API downloads to
 * a file identical to stubs/files/app-release.apk, with a final progress of 1. installApk then
 * starts ACTION_VIEW for a package archive on the app's FileProvider content URI, with the
 * read-permission and new-task flags. A 404 download gives a Failure message that carries the
 * status code.
 */
package com.evleria.dreamcode.util

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.TestServer
import com.evleria.dreamcode.data.remote.RetrofitClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateManagerTest {
    private val server = TestServer.reset()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun releaseApkDownloadsAndGoesToTheInstaller() = runBlocking {
        val apkUrl = RetrofitClient.api.getAppVersion().apkUrl!!
        // Holds only the last reported value, which must be 1 once the download finishes.
        var progress = 0f
        val result = UpdateManager.downloadApk(app, apkUrl) { progress = it }

        val file = (result as UpdateDownloadResult.Success).file
        assertArrayEquals(File("stubs/files/app-release.apk").readBytes(), file.readBytes())
        assertEquals(1f, progress)

        UpdateManager.installApk(app, file)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.evleria.dreamcode.fileprovider", intent.data!!.authority)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking with the two flags checks that both are set while allowing any others.
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun httpErrorGivesFailureMessage() = runBlocking {
        val result = UpdateManager.downloadApk(app, "${server.baseUrl}files/missing.apk") {}
        assertEquals(UpdateDownloadResult.Failure("دانلود نسخه جدید ناموفق بود (کد 404)."), result)
    }
}
