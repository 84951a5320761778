package com.evleria.dreamcode.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Product
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var repository: AudioShopRepository

    private lateinit var _allProducts: MutableStateFlow<List<Product>>

    private lateinit var _isAllProductsLoading: MutableStateFlow<Boolean>
    private var allProductsJob: Job? = null
    private lateinit var _allProductsError: MutableStateFlow<String?>

    private var productsJob: Job? = null

    private lateinit var _productsError: MutableStateFlow<String?>

    private lateinit var _isProductsLoading: MutableStateFlow<Boolean>

    private lateinit var allProductsError: StateFlow<String?>
    private lateinit var _isPaymentLoading: MutableStateFlow<Boolean>
    private lateinit var _paymentError: MutableStateFlow<String?>
    private lateinit var _paymentGateways: MutableStateFlow<List<PaymentGateway>>

    fun clearProductsError() { _productsError.value = null }

    private fun toPersianProductsError(e: Throwable): String {
        val body = (e as? HttpException)?.response()?.errorBody()?.string()
        val serverMsg = body?.let {
            // A non-JSON body makes JSONObject throw, which runCatching turns into null; a blank
            // "message" is also treated as absent, so the exception text is used instead.
            runCatching { JSONObject(it).optString("message") }.getOrNull()?.takeIf { s -> s.isNotBlank() }
        }
        val raw = serverMsg ?: e.message ?: ""
        val lower = raw.lowercase()
        // Matched case-insensitively as substrings of the lowered text, so
        // "SocketTimeoutException" hits "sockettimeout".
        val isNet = listOf(
            "unable to resolve host", "failed to connect", "network is unreachable",
            "sockettimeout", "timeout", "connectexception", "unknownhost",
            "no address associated", "connection refused", "cleartext", "broken pipe"
        ).any { it in lower }
        // Without a server message, map network and common failures to clear Persian messages
        if (serverMsg == null) {
            // Network failures are checked before status codes, so a timeout text containing "404"
            // still gets the connectivity message.
            if (isNet) return "لطفا اینترنت خود را بررسی کنید و از خاموش بودن VPN خود اطمینان حاصل کنید"
            when {
                // Codes are plain substring matches on the raw text, tried in the order 401, 503,
                // 404.
                raw.contains("401") -> return "نشست شما منقضی شده؛ لطفاً دوباره وارد شوید"
                raw.contains("503") -> return "سرور موقتاً در دسترس نیست؛ کمی بعد تلاش کنید"
                raw.contains("404") -> return "سرویس دوره‌ها یافت نشد"
                raw.isNotBlank() -> return raw
                else -> return "خطا در بروزرسانی دوره‌ها"
            }
        }
        // A server-supplied message always wins over the local mappings.
        return serverMsg
    }

    fun fetchProducts() {
        // Without a saved user this returns silently and leaves the error untouched.
        if (repository.getSavedUser() == null) return
        // Skip if a load is already in flight
        val activeJob = productsJob
        // A second call while one is running is dropped, not queued.
        if (activeJob != null && activeJob.isActive) return
        // The offline case sets only the error; the loading flag is never raised.
        if (!isOnline()) { _productsError.value = "اتصال اینترنت برقرار نیست"; return }
        _productsError.value = null
        _isProductsLoading.value = true
        productsJob = viewModelScope.launch {
            try {
                // Only failure updates state here.
                repository.fetchProducts().onFailure { e -> _productsError.value = toPersianProductsError(e) }
            } finally { _isProductsLoading.value = false }
        }
    }

    fun fetchAllProducts() {
        // Skip if a reload is already in flight
        val activeAll = allProductsJob
        if (activeAll != null && activeAll.isActive) return
        if (!isOnline()) { _allProductsError.value = "اتصال اینترنت برقرار نیست"; return }
        _allProductsError.value = null
        _isAllProductsLoading.value = true
        allProductsJob = viewModelScope.launch {
            try {
                val result = repository.fetchAllProducts()
                // On failure the previous list stays in place.
                result.onSuccess { _allProducts.value = it }
                result.onFailure { e ->
                    _allProductsError.value = toPersianProductsError(e)
                }
            } finally {
                // Runs on cancellation too, so the flag cannot stay stuck true.
                _isAllProductsLoading.value = false
            }
        }
    }

    fun getAllProductsError(): StateFlow<String?> = allProductsError

    fun clearAllProductsError() {
        _allProductsError.value = null
    }

    /**
     * Unlike the product loads, there is no in-flight guard here.
     */
    fun fetchPaymentGateways(productId: Int) {
        if (!isOnline()) { _paymentError.value = "اتصال اینترنت برقرار نیست"; return }
        _paymentError.value = null
        _isPaymentLoading.value = true
        viewModelScope.launch {
            try {
                val result = repository.getPaymentGateways(productId)
                result.onSuccess { _paymentGateways.value = it }
                result.onFailure { e -> _paymentError.value = toPersianProductsError(e) }
            } finally {
                _isPaymentLoading.value = false
            }
        }
    }
}
