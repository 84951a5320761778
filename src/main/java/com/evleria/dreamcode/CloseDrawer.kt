/*
 * Suspending helper that closes a Material 3 drawer and returns once the close finishes.
 */
package com.evleria.dreamcode

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
