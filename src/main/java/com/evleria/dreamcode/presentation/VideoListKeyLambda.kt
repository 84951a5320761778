/*
 * Turns a key function over Video into a lookup by list index; keys are non-null, so the function
 * must return a value for every item.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Video

internal class VideoListKeyLambda(
    private val key: (Video) -> Any,
    private val items: List<Video>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
