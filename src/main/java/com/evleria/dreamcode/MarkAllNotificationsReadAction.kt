/*
 * Runs the view model's mark-all-notifications-read call when invoked from a coroutine.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class MarkAllNotificationsReadAction(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        viewModel.markAllNotificationsRead()
    }
}
