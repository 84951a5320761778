/*
 * Opens the chat for one product, then records that product as the active chat.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class ChatOpener(
    private val viewModel: MainViewModel,
    private val productId: Int
) {
    suspend fun execute() {
        viewModel.openChat(productId)
        viewModel.setActiveChatProductId(productId)
    }
}
