/*
 * Defines a sealed set of immutable content variants, so a `when` over ContentBlock can cover
 * every case without an else branch; each variant holds only strings, an Int id, or an attribute
 * map.
 */
package com.evleria.dreamcode.util

sealed class ContentBlock {
  data class Text(val html: String) : ContentBlock()

  data class Callout(val text: String, val type: String = "info") : ContentBlock()

  data class Quote(val text: String, val author: String? = null) : ContentBlock()

  data class Button(val text: String, val url: String) : ContentBlock()

  data class Image(val url: String) : ContentBlock()

  data class Audio(val src: String, val title: String? = null) : ContentBlock()

  data class DreamcodeCard(val id: Int) : ContentBlock()

  data class RelatedPost(val id: Int, val title: String? = null) : ContentBlock()

  /**
   * content is nullable, so a missing body stays distinct from an empty-string body.
   */
  data class CustomShortcode(
    val tag: String,
    val attributes: Map<String, String>,
    val content: String?,
  ) : ContentBlock()
}
