/*
 * Fetches a release APK and starts its installation in two calls. downloadApk uses one shared
 * OkHttp client on the IO dispatcher, streams the body into a fixed file in the cache folder
 * through saveTo, and reports any failure as a Failure with a user message instead of throwing.
 * installApk takes the file from a Success, exposes it through the FileProvider and starts the
 * package installer.
 */
package com.evleria.dreamcode.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.evleria.dreamcode.BuildConfig
import com.evleria.dreamcode.data.repository.saveTo
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the new release's APK and hands it to the system installer.
 */
object UpdateManager {

    /**
     * One client is reused for every download; the read timeout limits each wait for data, not the
     * whole download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The APK goes to the app's cache folder (cache-path in res/xml/file_paths), which needs no
     * storage permission; each download replaces the previous one. Progress runs from 0 to 1.
     */
    suspend fun downloadApk(
        context: Context,
        apkUrl: String,
        onProgress: (Float) -> Unit
    ): UpdateDownloadResult = withContext(Dispatchers.IO) {
        // A fixed name makes every download overwrite the same file.
        val file = File(context.cacheDir, "update.apk")
        try {
            // use closes the response on every path, including the early Failure returns inside
            // the block.
            client.newCall(Request.Builder().url(apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status ends here with its code, e.g. 404, without touching the
                    // file.
                    return@withContext UpdateDownloadResult.Failure("دانلود نسخه جدید ناموفق بود (کد ${response.code}).")
                }
                val body = response.body
                    ?: return@withContext UpdateDownloadResult.Failure("فایل نسخه جدید دریافت نشد.")
                body.saveTo(file, onProgress)
            }
            UpdateDownloadResult.Success(file)
        } catch (e: Exception) {
            e.printStackTrace()
            // A network or write error partway through leaves a truncated file, and deleting it
            // keeps a broken APK from being installed later.
            file.delete()
            UpdateDownloadResult.Failure("دانلود نسخه جدید ناموفق بود. اتصال اینترنت را بررسی کنید.")
        }
    }

    fun installApk(context: Context, file: File) {
        // The authority must match the provider declared for the app, and the file must lie under
        // one of its configured paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK is needed when the
            // context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
