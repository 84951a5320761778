/*
 * Turns a key function over Podcast into a lookup by list index; keys are non-null, so the
 * function must return a value for every item.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

internal class PodcastListKeyLambda(
    private val key: (Podcast) -> Any,
    private val items: List<Podcast>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
