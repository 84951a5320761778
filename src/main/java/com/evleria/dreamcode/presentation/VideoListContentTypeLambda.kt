/*
 * Turns a content-type function over Video into a lookup by list index, applying it to the item at
 * that position.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Video

internal class VideoListContentTypeLambda(
    private val contentType: (Video) -> Any?,
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
