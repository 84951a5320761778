package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel
import kotlinx.coroutines.delay

class ChatPoller(
    private val viewModel: MainViewModel,
    private val productId: Int
) {
    // Polls the chat every 4 seconds until the coroutine is cancelled.
    suspend fun execute() {
        while (true) {
            // The first poll comes 4 seconds after start; cancelling during the delay ends the
            // loop.
            delay(4_000)
            viewModel.pollChat(productId)
        }
    }
}
