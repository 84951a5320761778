package com.evleria.dreamcode.data.repository

import android.content.Context
import android.net.Uri
import com.evleria.dreamcode.downloadsDir
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Saves tracks and podcasts for offline listening into downloadsDir(context).
 */
object Downloader {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the saved file as a file:// URI string, which the player plays and whose path leads
     * back to the file, or null on any failure. Progress runs from 0 to 1 and is reported each
     * time it grows by a whole percent; without a known length only the final 1 is reported.
     */
    suspend fun downloadFile(
        context: Context,
        url: String,
        fileName: String,
        onProgress: (Float) -> Unit
    ): String? = withContext(Dispatchers.IO) {
        val file = File(downloadsDir(context), safeFileName(fileName, url))
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body ?: return@withContext null
                body.saveTo(file, onProgress)
            }
            Uri.fromFile(file).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            // A partly written file is not kept.
            file.delete()
            null
        }
    }

    /**
     * Track titles may hold any character: those a file name cannot hold become '_'. Persian
     * letters stay. A name without an extension, such as "podcast_12", takes the URL's.
     */
    private fun safeFileName(fileName: String, url: String): String {
        val base = fileName.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().trim('.').take(100)
            .ifBlank { "download" }
        val ext = Uri.parse(url).lastPathSegment.orEmpty().substringAfterLast('.', "")
        val hasExt = base.substringAfterLast('.', "").equals(ext, ignoreCase = true)
        return if (ext.matches(Regex("[A-Za-z0-9]{1,5}")) && !hasExt) "$base.$ext" else base
    }
}

/**
 * Writes the body into file, reporting progress from 0 to 1 each time it grows by a whole
 * percent; without a known length only the final 1 is reported.
 */
internal fun ResponseBody.saveTo(file: File, onProgress: (Float) -> Unit) {
    val total = contentLength()
    var done = 0L
    var lastPercent = 0
    byteStream().use { input ->
        file.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                output.write(buffer, 0, read)
                done += read
                if (total > 0) {
                    val percent = (done * 100 / total).toInt()
                    if (percent > lastPercent) {
                        lastPercent = percent
                        onProgress(percent / 100f)
                    }
                }
            }
        }
    }
    if (total <= 0) onProgress(1f)
}
