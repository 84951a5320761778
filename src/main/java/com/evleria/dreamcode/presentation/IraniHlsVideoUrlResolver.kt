/*
 * Builds an HLS stream URL from content: it extracts an id, fetches the embed page, Base64-decodes
 * the group matched by the view model's regex, and joins the decoded dialDomain and ispst values.
 */
package com.evleria.dreamcode.presentation

import android.util.Base64
import kotlin.text.Charsets
import okhttp3.Request

internal class IraniHlsVideoUrlResolver(val viewModel: MainViewModel, private val content: String?) {
  suspend operator fun invoke(): String? {
    // Null content or no extractable id returns null before any request is made.
    val videoId = viewModel.iraniHlsIdFrom(content ?: return null) ?: return null
    return runCatching {
      val embedRequest = Request.Builder()
        .url("https://stream.iranhls.com/Video/Embed/$videoId")
        .build()
      val html = viewModel.iraniHlsClient.newCall(embedRequest).execute().use {
        it.body?.string()
      } ?: return null
      val b64 = viewModel.iraniHlsB64Regex.find(html) ?: return null
      val jsonStr = String(Base64.decode(b64.groupValues[1], Base64.DEFAULT), Charsets.UTF_8)
      val dialDomain = Regex("\\\"dialDomain\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"")
        .find(jsonStr)?.groupValues?.get(1) ?: "https://stream.iranhls.com/"
      val ispst = Regex("\\\"ispst\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"")
        .find(jsonStr) ?: return null
      "${dialDomain.trimEnd('/')}/${ispst.groupValues[1].trimStart('/')}"
    }.getOrNull()
  }
}
