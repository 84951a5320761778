/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Video

internal class VideoItemContentType(
    val contentType: (Video) -> Any?,
    val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
