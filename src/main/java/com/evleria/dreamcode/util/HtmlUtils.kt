package com.evleria.dreamcode.util

import androidx.core.text.HtmlCompat

object HtmlUtils {
  fun cleanHtml(text: String?): String {
    if (text.isNullOrBlank()) return ""
    var cleaned = text
    cleaned = cleaned.replace("&hellip;", "\u2026")
    cleaned = cleaned.replace("&nbsp;", " ")
    cleaned = cleaned.replace("&zwnj;", "\u200C")
    cleaned = cleaned.replace("&zwj;", "\u200D")
    cleaned = cleaned.replace("&quot;", "\"")
    cleaned = cleaned.replace("&amp;", "&")
    cleaned = cleaned.replace("&#8211;", "\u2013")
    cleaned = cleaned.replace("&#8212;", "\u2014")
    cleaned = cleaned.replace("&#8230;", "\u2026")
    cleaned = cleaned.replace("&#038;", "&")
    cleaned = cleaned.replace("&#8217;", "'")
    cleaned = cleaned.replace("&#8216;", "'")
    cleaned = cleaned.replace("&#8220;", "\"")
    cleaned = cleaned.replace("&#8221;", "\"")
    cleaned = cleaned.replace("&rlm;", "\u200F")
    cleaned = cleaned.replace("&lrm;", "\u200E")
    // Decoded before stripping, so escaped tags like "&lt;script&gt;" are removed or parsed as
    // markup; "&amp;lt;" also becomes "<" because &amp; is replaced first.
    cleaned = cleaned.replace("&lt;", "<")
    cleaned = cleaned.replace("&gt;", ">")
    val stripped = stripMediaTags(cleaned)
    return try {
      val spanned = HtmlCompat.fromHtml(stripped, HtmlCompat.FROM_HTML_MODE_LEGACY)
      spanned.toString().trim()
    } catch (_: Exception) {
      cleaned.trim()
    }
  }

  /** Remove media, script and style HTML blocks and source tags completely. */
  fun stripMediaTags(html: String): String {
    // Whole elements including their children, or standalone source tags, in one pass
    val mediaTags = Regex("(?is)<(audio|video|script|style|iframe|noscript|object)\\b.*?</\\1>|<source\\b[^>]*/?>")
    return html.replace(mediaTags, "")
  }
}
