/*
 * Compose effect cleanup that, on disposal, clears the view model's active chat product and then
 * marks this product's chat as read.
 */
package com.evleria.dreamcode

import androidx.compose.runtime.DisposableEffectResult
import com.evleria.dreamcode.presentation.MainViewModel

class ChatReadDisposable(
    private val viewModel: MainViewModel,
    private val productId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.setActiveChatProductId(null)
        viewModel.markChatRead(productId)
    }
}
