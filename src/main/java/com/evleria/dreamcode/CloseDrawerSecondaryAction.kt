package com.evleria.dreamcode

import androidx.compose.material3.DrawerState

class CloseDrawerSecondaryAction(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        // Suspends until the drawer's close animation ends or is interrupted.
        drawerState.close()
    }
}
