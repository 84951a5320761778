package com.evleria.dreamcode.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.ChatMessage
import com.evleria.dreamcode.domain.model.ChatProduct
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = TokenStore(application)
    private val repository = AudioShopRepository(application, tokenStore)

    private val _chatLoading = MutableStateFlow(false)

    private val _chatProduct = MutableStateFlow<ChatProduct?>(null)

    private val _chatActive = MutableStateFlow(false)
    private val _chatRemainingDays = MutableStateFlow<Int?>(null)

    private val _pendingChatProductId = MutableStateFlow<Int?>(null)

    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val _chatSending = MutableStateFlow(false)
    private val _chatError = MutableStateFlow<String?>(null)

    private val _activeChatProductId = MutableStateFlow<Int?>(null)

    data class PaymentRedirect(
        val url: String,
        val openInBrowser: Boolean,
    )

    fun openChat(productId: Int) {
        viewModelScope.launch {
            _chatLoading.value = true
            _chatError.value = null
            val res = repository.getChat(productId)
            res.onSuccess { payload ->
                _chatProduct.value = payload.product
                _chatMessages.value = payload.messages
                _chatActive.value = payload.active
                _chatRemainingDays.value = payload.remainingDays
            }
            res.onFailure { _chatError.value = it.message }
            _chatLoading.value = false
            // Marking as read runs whether the fetch succeeded or failed, after loading is
            // cleared.
            repository.markChatRead(productId)
            refreshConsultationsSilently()
        }
    }

    /** Incremental poll: only fetches new messages since last seen id. */
    suspend fun pollChat(productId: Int) {
        // With no messages loaded yet, the id falls back to 0, which asks for the full history
        // instead of an increment.
        val after = _chatMessages.value.lastOrNull()?.id ?: 0L
        val res = repository.getChat(productId, afterId = after)
        res.onSuccess { payload ->
            if (payload.product.id != productId) return@onSuccess
            _chatProduct.value = payload.product
            _chatActive.value = payload.active
            _chatRemainingDays.value = payload.remainingDays
            // New messages are merged by id, so one already in the list is not added twice. An
            // empty increment leaves the list untouched.
            if (after > 0L && payload.messages.isNotEmpty()) {
                val current = _chatMessages.value.toMutableList()
                for (m in payload.messages) {
                    if (current.none { it.id == m.id }) current.add(m)
                }
                _chatMessages.value = current
            } else if (after == 0L) {
                _chatMessages.value = payload.messages
            }
        }
    }

    fun sendChatText(productId: Int, content: String) {
        val text = content.trim()
        // Whitespace-only input returns before any flag changes or request is made.
        if (text.isEmpty()) return
        viewModelScope.launch {
            _chatSending.value = true
            _chatError.value = null
            // On success the returned message is appended at once rather than waiting for the next
            // poll.
            repository.sendChatText(productId, text)
                .onSuccess { msg ->
                    _chatMessages.value = _chatMessages.value + msg
                }
                .onFailure { _chatError.value = it.message }
            _chatSending.value = false
        }
    }

    fun sendChatMedia(productId: Int, type: String, file: File, content: String) {
        viewModelScope.launch {
            _chatSending.value = true
            _chatError.value = null
            repository.sendChatMedia(productId, type, file, content)
                .onSuccess { msg ->
                    _chatMessages.value = _chatMessages.value + msg
                }
                .onFailure { _chatError.value = it.message }
            _chatSending.value = false
        }
    }

    fun markChatRead(productId: Int) {
        viewModelScope.launch {
            repository.markChatRead(productId)
            refreshConsultationsSilently()
        }
    }

    fun consumePendingChatProduct() {
        _pendingChatProductId.value = null
    }

    fun setActiveChatProductId(productId: Int?) {
        _activeChatProductId.value = productId
    }
}
