package com.evleria.dreamcode.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.evleria.dreamcode.data.remote.CheckoutPreviewResponse
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.ChatMessage
import com.evleria.dreamcode.domain.model.ChatProduct
import com.evleria.dreamcode.domain.model.Consultation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val repository = AudioShopRepository.getInstance(application)

    var mediaController: MediaController? = null

    // Payment / checkout state
    private val _isPaymentLoading = MutableStateFlow(false)
    private val _paymentError = MutableStateFlow<String?>(null)
    private val _paymentRedirect = MutableStateFlow<PaymentRedirect?>(null)
    private val _freePurchaseCompleted = MutableStateFlow(false)
    private val _checkoutPreview = MutableStateFlow<CheckoutPreviewResponse?>(null)
    private val _isCheckoutPreviewLoading = MutableStateFlow(false)
    private val _couponError = MutableStateFlow<String?>(null)

    // ─── Chat / Consultation State ────────────────────────────────────────────

    private val _consultations = MutableStateFlow<List<Consultation>>(emptyList())
    val consultations: StateFlow<List<Consultation>> = _consultations
    private val _consultationsLoading = MutableStateFlow(false)
    val consultationsLoading: StateFlow<Boolean> = _consultationsLoading
    private val _consultationsError = MutableStateFlow<String?>(null)
    val consultationsError: StateFlow<String?> = _consultationsError

    /**
     * Eagerly starts collecting when the view model is created and shows 0 until the repository
     * emits.
     */
    val totalConsultationUnread: StateFlow<Int> = repository.totalConsultationUnread
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // Chat room state
    private val _chatProduct = MutableStateFlow<ChatProduct?>(null)
    val chatProduct: StateFlow<ChatProduct?> = _chatProduct
    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages
    private val _chatActive = MutableStateFlow(false)
    val chatActive: StateFlow<Boolean> = _chatActive
    private val _chatRemainingDays = MutableStateFlow<Int?>(null)
    val chatRemainingDays: StateFlow<Int?> = _chatRemainingDays
    private val _chatLoading = MutableStateFlow(false)
    val chatLoading: StateFlow<Boolean> = _chatLoading
    private val _chatSending = MutableStateFlow(false)
    val chatSending: StateFlow<Boolean> = _chatSending
    private val _chatError = MutableStateFlow<String?>(null)
    val chatError: StateFlow<String?> = _chatError

    // Runs once the MediaController future has completed.
    private fun onMediaControllerReady(future: ListenableFuture<MediaController>, application: Application) {
        // The future has already completed here, so get() returns without blocking. It throws if
        // the controller failed to connect.
        mediaController = future.get()
        mediaController?.addListener(object : Player.Listener {})
        viewModelScope.launch { }
    }

    fun startCheckout(productId: Int, gatewayId: String, couponCode: String) {
        // The guard returns early when a checkout is already in flight or the device is offline.
        // Only the offline case sets an error, so a repeated tap during loading is dropped
        // silently.
        if (_isPaymentLoading.value || !isOnline()) {
            if (!isOnline()) {
                _paymentError.value = "اتصال اینترنت برقرار نیست"
            }
            return
        }
        
        _paymentError.value = null
        _isPaymentLoading.value = true
        viewModelScope.launch {
            try {
                val result = repository.createCheckout(
                    productId = productId,
                    gatewayId = gatewayId,
                    couponCode = couponCode.trim()
                )
                result.fold(
                    onSuccess = { response ->
                        if (response.paymentRequired) {
                            _paymentRedirect.value = PaymentRedirect(
                                url = response.redirectUrl,
                                directToSnapp = gatewayId.equals("WC_Gateway_SnappPay", ignoreCase = true) ||
                                    gatewayId.equals("snapppay", ignoreCase = true)
                            )
                        } else {
                            // A checkout that needs no payment counts as a completed purchase, so
                            // products are refetched to show the new ownership.
                            _freePurchaseCompleted.value = true
                            fetchProducts()
                        }
                    },
                    onFailure = {
                        _paymentError.value = toPersianProductsError(it)
                    }
                )
            } finally {
                // Reset in finally so the loading flag clears even when the request throws or the
                // coroutine is cancelled. Otherwise later checkouts would be blocked by the guard.
                _isPaymentLoading.value = false
            }
        }
    }

    /**
     * Clears the one-shot redirect after the UI has handled it, so the next emission does not
     * reopen the same payment page.
     */
    fun consumePaymentRedirect() {
        _paymentRedirect.value = null
    }

    fun consumeFreePurchaseCompleted() {
        _freePurchaseCompleted.value = false
    }

    fun clearPaymentError() {
        _paymentError.value = null
    }

    // ─── پیش‌نمایش فاکتور (کوپن) ──────────────────────────────────────────────
    fun previewCheckout(productId: Int, couponCode: String) {
        if (_isCheckoutPreviewLoading.value || !isOnline()) {
            if (!isOnline()) {
                _couponError.value = "اتصال اینترنت برقرار نیست"
            }
            return
        }
        _couponError.value = null
        _isCheckoutPreviewLoading.value = true
        viewModelScope.launch {
            try {
                val result = repository.getCheckoutPreview(
                    productId = productId,
                    couponCode = couponCode.trim()
                )
                result.fold(
                    onSuccess = { _checkoutPreview.value = it },
                    onFailure = { _couponError.value = toPersianProductsError(it) }
                )
            } finally {
                _isCheckoutPreviewLoading.value = false
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // فایل‌های صوتی
    // ═══════════════════════════════════════════════════════════════════════════

    private var trackJob: Job? = null
    private val _isTracksLoading = MutableStateFlow(false)

    fun loadTracks(productId: Int) {
        _isTracksLoading.value = true
        // Cancelling the previous job also cancels its child collector, so only one product's
        // tracks write to _tracks at a time.
        trackJob?.cancel()
        trackJob = viewModelScope.launch {
            // Collection runs in a child coroutine so that fetchAudioTracks runs alongside it
            // instead of waiting for a flow that may never complete.
            launch {
                repository.observeTracks(productId).collect { tracks ->
                    _tracks.value = tracks
                }
            }
            repository.fetchAudioTracks(productId)
            // This runs only if the job was not cancelled. A newer call has already set the flag
            // to true before cancelling this one.
            _isTracksLoading.value = false
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // مشاوره / چت
    // ═══════════════════════════════════════════════════════════════════════════

    fun loadConsultations() {
        viewModelScope.launch {
            _consultationsLoading.value = true
            repository.getConsultations().fold(
                onSuccess = { _consultations.value = it; _consultationsError.value = null },
                onFailure = { if (_consultations.value.isEmpty()) _consultationsError.value = it.message }
            )
            _consultationsLoading.value = false
        }
    }

    // Refresh that ignores errors, leaving the currently cached list visible.
    private fun refreshConsultationsSilently() {
        viewModelScope.launch {
            repository.getConsultations().onSuccess { _consultations.value = it }
        }
    }

}
