/*
 * A no-argument action that sets the shared expanded flag to true, opening the menu that reads it.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.runtime.MutableState

internal class TrackMenuExpandedTrueAction(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
