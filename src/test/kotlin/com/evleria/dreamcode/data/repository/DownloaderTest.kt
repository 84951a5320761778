/*
 * Checks Downloader.downloadFile against the test server. A successful download is saved in
 * downloadsDir under the given title with its unsafe characters replaced, matches the served file
 * byte for byte, and reports rising progress that ends at 1. A file the server does not have gives
 * null.
 */
package com.evleria.dreamcode.data.repository

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evleria.dreamcode.TestServer
import com.evleria.dreamcode.downloadsDir
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DownloaderTest {
    private val server = TestServer.reset()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun trackDownloadsIntoTheDownloadsFolderUnderASafeName() = runBlocking {
        val progress = mutableListOf<Float>()
        val saved = Downloader.downloadFile(context, "${server.baseUrl}files/intro.mp3", "جلسه نمونه: گوش دادن فعال") { progress += it }

        val file = File(Uri.parse(saved).path!!)
        // The colon in the title becomes an underscore, and .mp3 is appended to the saved name.
        assertEquals(File(downloadsDir(context), "جلسه نمونه_ گوش دادن فعال.mp3"), file)
        assertArrayEquals(File("stubs/files/intro.mp3").readBytes(), file.readBytes())
        assertEquals(1f, progress.last())
        // Sorting must leave the list unchanged, so no progress report is smaller than the one
        // before it.
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun missingFileGivesNull() = runBlocking {
        assertNull(Downloader.downloadFile(context, "${server.baseUrl}files/missing.mp3", "podcast_7") {})
    }
}
