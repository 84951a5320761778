/*
 * Copies a picked image URI into a cache file on the IO dispatcher, then calls onSendMedia with
 * "image", that file and an empty string, or sets showError when the copy yields no file.
 */
package com.evleria.dreamcode.presentation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** منطق کپی URI تصویر به فایل موقت و فراخوانی onSendMedia */
suspend fun sendPickedImage(
    context: Context,
    uri: Uri,
    onSendMedia: (String, File, String) -> Unit,
    showError: MutableState<String?>,
) {
    val file = withContext(Dispatchers.IO) {
        try {
            val out = File(context.cacheDir, "chat_image_${System.currentTimeMillis()}.jpg")
            // A null stream from the resolver gives a null result, the same outcome as a caught
            // exception.
            val stream = context.contentResolver.openInputStream(uri) ?: return@withContext null
            stream.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            out
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    // This branch runs back in the caller's context after withContext returns.
    if (file != null) onSendMedia("image", file, "")
    else showError.value = "خطا در خواندن تصویر"
}
