/*
 * Turns post content into an ordered list of ContentBlock values by scanning it for bracketed
 * shortcodes such as [quote]…[/quote]. parse walks each shortcode match in order and hands the
 * plain text between matches to addTextBlocks. addTextBlocks splits that text around <img> tags
 * into Text and Image blocks. Known tag names map to typed blocks. Any tag whose required value is
 * missing, and any unknown tag, becomes a CustomShortcode, so no matched shortcode is dropped.
 */
package com.evleria.dreamcode.util

object ShortcodeParser {

    /**
     * Group 1 is the tag name and group 2 is everything up to the first ']'. The optional group 3
     * is a body closed by the same name through the \1 backreference. The lazy body with
     * DOT_MATCHES_ALL spans lines and stops at the first matching closing tag.
     */
    private val SHORTCODE_REGEX = Regex("""\[([a-zA-Z0-9_\-]+)([^\]]*)\](?:(.*?)\[\/\1\])?""", setOf(RegexOption.DOT_MATCHES_ALL))
    
    /**
     * Group 1 is the key; the value comes from group 2 (double-quoted), 3 (single-quoted) or 4
     * (unquoted, ending at whitespace or ']').
     */
    private val ATTR_REGEX = Regex("""([a-zA-Z0-9_\-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s\]]+))""")

    // Simple regex to find <img src="..."> tags
    private val IMG_REGEX = Regex("""<img\b[^>]*\bsrc\s*=\s*["']([^"']+)["'][^>]*>""", RegexOption.IGNORE_CASE)

    fun parse(content: String?): List<ContentBlock> {
        if (content.isNullOrBlank()) return emptyList()

        val blocks = mutableListOf<ContentBlock>()
        var lastIndex = 0

        SHORTCODE_REGEX.findAll(content).forEach { match ->
            val start = match.range.first
            // range.last is inclusive, so +1 gives the exclusive end that substring and lastIndex
            // expect.
            val end = match.range.last + 1

            // 1. Process text/images before this shortcode
            if (start > lastIndex) {
                val textBefore = content.substring(lastIndex, start)
                addTextBlocks(blocks, textBefore)
            }

            // 2. Process the shortcode
            val tagNameRaw = match.groupValues[1].lowercase()
            // Typographic and guillemet quotes are mapped to ASCII quotes so ATTR_REGEX's quoted
            // forms can match them.
            val attrsRaw = match.groupValues[2]
                .replace('“', '"')
                .replace('”', '"')
                .replace('‘', '\'')
                .replace('’', '\'')
                .replace('«', '"')
                .replace('»', '"')
            // An absent body yields an empty group rather than null, so blank bodies are turned
            // into null here.
            val innerContent = match.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() }

            // Parse attributes
            val attrs = mutableMapOf<String, String>()
            ATTR_REGEX.findAll(attrsRaw).forEach { attrMatch ->
                val key = attrMatch.groupValues[1].lowercase()
                // Value from whichever form matched: double-quoted, single-quoted or unquoted
                val value = attrMatch.groupValues[2]
                    .ifEmpty { attrMatch.groupValues[3] }
                    .ifEmpty { attrMatch.groupValues[4] }
                // A repeated key keeps its last value.
                attrs[key] = value
            }

            // Handle implicit ID if attribute id is missing
            val implicitId = Regex("""\b\d+\b""").find(attrsRaw)?.value

            when (tagNameRaw) {
                "dreamcode_card", "course_card", "card" -> {
                    // A missing or non-numeric id becomes 0, which sends the tag to
                    // CustomShortcode.
                    val courseId = (attrs["id"] ?: implicitId)?.toIntOrNull() ?: 0
                    if (courseId > 0) {
                        blocks.add(ContentBlock.DreamcodeCard(courseId))
                    } else {
                        blocks.add(ContentBlock.CustomShortcode(tagNameRaw, attrs, innerContent))
                    }
                }
                "linked_posts", "related-posts", "related_post", "relatedpost" -> {
                    val postId = (attrs["id"] ?: implicitId)?.toIntOrNull() ?: 0
                    if (postId > 0) {
                        blocks.add(ContentBlock.RelatedPost(postId, attrs["title"]))
                    } else {
                        blocks.add(ContentBlock.CustomShortcode(tagNameRaw, attrs, innerContent))
                    }
                }
                "button", "btn", "link" -> {
                    val url = attrs["url"] ?: attrs["href"] ?: attrs["link"] ?: ""
                    // Fallback text if content is empty
                    val text = attrs["text"] ?: attrs["title"] ?: innerContent ?: "مشاهده"
                    if (url.isNotEmpty()) {
                        blocks.add(ContentBlock.Button(text, url))
                    } else {
                        blocks.add(ContentBlock.CustomShortcode(tagNameRaw, attrs, innerContent))
                    }
                }
                "notice", "box", "alert", "callout" -> {
                    val type = attrs["type"] ?: "info"
                    // For callouts the body takes precedence over a text attribute, the reverse of
                    // the button order.
                    val text = innerContent ?: attrs["text"] ?: ""
                    if (text.isNotEmpty()) {
                        blocks.add(ContentBlock.Callout(text, type))
                    } else {
                        blocks.add(ContentBlock.CustomShortcode(tagNameRaw, attrs, innerContent))
                    }
                }
                "audio" -> {
                    val src = attrs["src"] ?: attrs["url"] ?: attrs["file"] ?: ""
                    val title = attrs["title"]
                    if (src.isNotEmpty()) {
                        blocks.add(ContentBlock.Audio(src, title))
                    } else {
                        blocks.add(ContentBlock.CustomShortcode(tagNameRaw, attrs, innerContent))
                    }
                }
                "quote", "blockquote" -> {
                    val author = attrs["author"] ?: attrs["by"]
                    val text = innerContent ?: attrs["text"] ?: ""
                    if (text.isNotEmpty()) {
                        blocks.add(ContentBlock.Quote(text, author))
                    } else {
                        blocks.add(ContentBlock.CustomShortcode(tagNameRaw, attrs, innerContent))
                    }
                }
                else -> {
                    blocks.add(ContentBlock.CustomShortcode(tagNameRaw, attrs, innerContent))
                }
            }

            // Advancing past the whole match, body included, keeps that body from being
            // reprocessed as text.
            lastIndex = end
        }

        // 3. Process any remaining text/images at the end
        if (lastIndex < content.length) {
            val textAfter = content.substring(lastIndex)
            addTextBlocks(blocks, textAfter)
        }

        return blocks
    }

    /**
     * Trims the fragment and emits Text and Image blocks in document order. Any other HTML stays
     * inside the Text strings.
     */
    private fun addTextBlocks(blocks: MutableList<ContentBlock>, raw: String) {
        var lastIdx = 0
        val rawText = raw.trim()
        if (rawText.isEmpty()) return

        IMG_REGEX.findAll(rawText).forEach { imgMatch ->
            val startIdx = imgMatch.range.first
            val endIdx = imgMatch.range.last + 1

            if (startIdx > lastIdx) {
                val precedingText = rawText.substring(lastIdx, startIdx).trim()
                if (precedingText.isNotEmpty()) {
                    blocks.add(ContentBlock.Text(precedingText))
                }
            }

            // Whitespace-only src values trim to empty and produce no Image block, though the tag
            // is still consumed.
            val imageUrl = imgMatch.groupValues[1].trim()
            if (imageUrl.isNotEmpty()) {
                blocks.add(ContentBlock.Image(imageUrl))
            }
            lastIdx = endIdx
        }

        if (lastIdx < rawText.length) {
            val finalText = rawText.substring(lastIdx).trim()
            if (finalText.isNotEmpty()) {
                blocks.add(ContentBlock.Text(finalText))
            }
        }
    }
}
