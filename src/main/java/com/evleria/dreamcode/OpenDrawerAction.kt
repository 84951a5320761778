/*
 * Suspends, when invoked, until the wrapped drawer state opens its drawer.
 */
package com.evleria.dreamcode

import androidx.compose.material3.DrawerState

class OpenDrawerAction(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.open()
    }
}
