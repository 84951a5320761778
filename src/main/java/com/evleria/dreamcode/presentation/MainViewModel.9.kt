package com.evleria.dreamcode.presentation

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.NotificationButton
import com.evleria.dreamcode.domain.model.NotificationPayload
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This must stay above _currentUser, because property initializers run in declaration order
     * and that initializer calls the repository.
     */
    internal val repository = AudioShopRepository(application)

    private val _currentUser = MutableStateFlow(repository.getCurrentUser())
    val currentUser = _currentUser.asStateFlow()

    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)

    private var productsJob: Job? = null

    /**
     * Loading is set before the coroutine starts, so the UI changes state right away rather than
     * after the network call returns.
     */
    fun sendOtp(phone: String) {
        _loginState.value = LoginState.Loading
        viewModelScope.launch {
            val result = repository.sendOtp(phone)
            if (result.isSuccess) {
                _loginState.value = LoginState.OtpSent(phone)
            } else {
                // This Persian fallback text is used when the failure carries no message.
                _loginState.value = LoginState.Error(
                    result.exceptionOrNull()?.message ?: "خطا در ارسال پیامک"
                )
            }
        }
    }

    fun verifyOtp(phone: String, otp: String) {
        _loginState.value = LoginState.Loading
        // This cancels any product fetch still running before a new session starts.
        productsJob?.cancel()
        viewModelScope.launch {
            val result = repository.verifyOtp(phone, otp)
            if (result.isSuccess) {
                // The user is published before Success, so anything reacting to Success sees the
                // new user. The fetches that follow run only after a successful verification.
                _currentUser.value = result.getOrNull()
                _loginState.value = LoginState.Success
                repository.syncPushToken()
                fetchProducts()
                fetchHomeData()
                fetchAllCategories()
            } else {
                _loginState.value = LoginState.Error(
                    result.exceptionOrNull()?.message ?: "کد وارد شده نامعتبر است."
                )
            }
        }
    }

    fun resetLoginState() { _loginState.value = LoginState.Idle }

    /**
     * Products loading is reset here because the cancelled job may not clear it.
     */
    fun logout() {
        repository.logout()
        productsJob?.cancel()
        _isProductsLoading.value = false
        _currentUser.value = null
        _loginState.value = LoginState.Idle
        _currentTracks.value = emptyList()
    }

    // ══════════════════════════════════════════════
    //  Products State
    // ══════════════════════════════════════════════

    val products get() = repository.cachedProducts

    private val _isProductsLoading = MutableStateFlow(false)

    private val _currentTracks = MutableStateFlow<List<AudioTrack>>(emptyList())
    val currentTracks: StateFlow<List<AudioTrack>> = _currentTracks

    private val _productsError = MutableStateFlow("")
    val productsError: StateFlow<String> = _productsError

    // ── Internet check ──
    private fun isOnline(): Boolean {
        val cm = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        // No active network means offline. A missing connectivity service counts as online.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    // ══════════════════════════════════════════════
    //  Push Notifications
    // ══════════════════════════════════════════════

    val notifications = repository.localNotifications
    val unreadNotificationCount = repository.unreadNotificationCount

    fun markAllNotificationsRead() {
        viewModelScope.launch { repository.markAllNotificationsRead() }
    }

    fun openStoredNotification(item: com.evleria.dreamcode.domain.model.StoredNotification) {
        // Marking the item read runs in the background. The detail is shown at once without
        // waiting for it.
        viewModelScope.launch { repository.markNotificationRead(item.id) }
        // Stored buttons take precedence. Otherwise a single button is built from the link, and
        // with neither the list is empty.
        val payloadButtons = when {
            item.buttons.isNotEmpty() -> item.buttons
            !item.link.isNullOrBlank() ->
                listOf(
                    com.evleria.dreamcode.domain.model.NotificationButton(
                        text = item.buttonText,
                        link = item.link
                    )
                )
            else -> emptyList()
        }
        _notificationDetail.value = NotificationPayload(
            title = item.title,
            body = item.body,
            image = item.imageUrl,
            link = item.link,
            buttonText = item.buttonText,
            buttons = payloadButtons,
            receivedAt = item.receivedAt
        )
    }

    /** Opens / updates notification detail from FCM tap intent extras. */
    fun consumeIntentExtras(extras: Bundle?) {
        extras ?: return
        // A failure while reading the keys only empties the logged list and never aborts handling.
        val keysJoined = try {
            extras.keySet()?.joinToString().orEmpty()
        } catch (_: Exception) {
            ""
        }
        Log.i("AudioShopRepo", "consumeIntentExtras keys: [$keysJoined]")

        (extras.getString("chat_product_id"))?.toIntOrNull()?.takeIf { it > 0 }?.let {
            _pendingChatProductId.value = it
            return
        }
        val title = extras.getString("notif_title")
            ?: extras.getString("title")
        val body = extras.getString("notif_body")
            ?: extras.getString("body")
            ?: ""
        val image = extras.getString("notif_image")
            ?: extras.getString("image")
        val link = extras.getString("notif_link")
            ?: extras.getString("link")
            ?: extras.getString("action_url")
        // Blank button texts are skipped, so the default label is used.
        val btnText = extras.getString("notif_button")?.takeIf { it.isNotBlank() }
            ?: extras.getString("button_text")?.takeIf { it.isNotBlank() }
            ?: "مشاهده"

        var buttons = NotificationButtonParser.fromMap(extras::getString)

        // Leaving here needs no title, a blank body, no link and no buttons. A link or buttons
        // alone is enough to go on. A placeholder is shown only when FCM keys prove the tap came
        // from a push.
        if (title.isNullOrBlank() && body.isBlank()) {
            if (link.isNullOrBlank() && buttons.isEmpty()) {
                if (extras.containsKey("google.message_id") ||
                    extras.containsKey("google.sent_time") ||
                    extras.containsKey("from")
                ) {
                    Log.w(
                        "AudioShopRepo",
                        "FCM tap without content keys — did you add Custom data in the console campaign?"
                    )
                    _notificationDetail.value = NotificationPayload(
                        title = "پیام جدید",
                        body = "",
                        buttonText = btnText
                    )
                }
                return
            }
        }

        // This is the same fallback as openStoredNotification: a lone link becomes one button.
        if (buttons.isEmpty() && !link.isNullOrBlank()) {
            buttons = listOf(NotificationButton(text = btnText, link = link))
        }

        val displayTitle = title?.takeIf { it.isNotBlank() } ?: "پیام جدید"
        val msgId = extras.getString("notif_msg_id")
            ?: extras.getString("google.message_id")
        val buttonsJson = NotificationButtonParser.toJson(buttons)

        // Saving is fire-and-forget. The detail below is set before it finishes, and a save
        // failure is only logged.
        viewModelScope.launch {
            try {
                repository.saveNotification(
                    title = displayTitle,
                    body = body,
                    imageUrl = image?.takeIf { it.isNotBlank() },
                    link = link?.takeIf { it.isNotBlank() },
                    buttonText = btnText,
                    buttonsJson = buttonsJson,
                    messageId = msgId
                )
            } catch (e: Exception) {
                Log.e("AudioShopRepo", "tap-save notification failed: ${e.message}")
            }
        }

        _notificationDetail.value = NotificationPayload(
            title = displayTitle,
            body = body,
            image = image?.takeIf { it.isNotBlank() },
            link = link?.takeIf { it.isNotBlank() },
            buttonText = btnText,
            buttons = buttons
        )
    }

    private val _notificationDetail =
        MutableStateFlow<NotificationPayload?>(null)

    val notificationDetail: StateFlow<NotificationPayload?> =
        _notificationDetail.asStateFlow()

    // ══════════════════════════════════════════════
    //  Pending Chat (deep link from push)
    // ══════════════════════════════════════════════

    private val _pendingChatProductId =
        MutableStateFlow<Int?>(null)
    val pendingChatProductId: StateFlow<Int?> =
        _pendingChatProductId.asStateFlow()

    /**
     * Clearing the id after handling keeps the same deep link from opening the chat again.
     */
    fun consumePendingChat() {
        _pendingChatProductId.value = null
    }

    private val _activeChatProductId = MutableStateFlow<Int?>(null)
    val activeChatProductId: StateFlow<Int?> = _activeChatProductId.asStateFlow()

    fun setActiveChatProductId(productId: Int?) {
        _activeChatProductId.value = productId
    }
}
