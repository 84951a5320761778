/*
 * Sits between the app's callers and two data sources: a Retrofit API and local storage, which is
 * a Room database plus one private SharedPreferences file. Signing in keeps the bearer token both
 * in memory and in preferences, and later calls build their "Bearer" header from it, most of them
 * failing before any request when no token is held. Purchased products and audio tracks are cached
 * in Room and tied to an account, so a change of account wipes them. News, podcasts, articles,
 * videos, banners and app config are cached as JSON strings in preferences and read back with
 * empty or default fallbacks. Network calls return Result values, and sign-in and chat failures
 * are turned into fixed user-facing messages.
 */
package com.evleria.dreamcode.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.room.Room
import androidx.room.withTransaction
import com.google.firebase.messaging.FirebaseMessaging
import com.evleria.dreamcode.data.local.AppDatabase
import com.evleria.dreamcode.data.local.AudioTrackEntity
import com.evleria.dreamcode.data.local.NotificationEntity
import com.evleria.dreamcode.data.local.ProductEntity
import com.evleria.dreamcode.data.remote.AudioShopApi
import com.evleria.dreamcode.data.remote.ChatTextRequest
import com.evleria.dreamcode.data.remote.CheckoutPreviewResponse
import com.evleria.dreamcode.data.remote.CheckoutRequest
import com.evleria.dreamcode.data.remote.CheckoutResponse
import com.evleria.dreamcode.data.remote.LoginRequest
import com.evleria.dreamcode.data.remote.PushTokenRequest
import com.evleria.dreamcode.data.remote.RetrofitClient
import com.evleria.dreamcode.data.remote.SendOtpRequest
import com.evleria.dreamcode.data.remote.VerifyOtpRequest
import com.evleria.dreamcode.domain.model.AppConfig
import com.evleria.dreamcode.domain.model.AppVersionInfo
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Banner
import com.evleria.dreamcode.domain.model.Category
import com.evleria.dreamcode.domain.model.ChatMessage
import com.evleria.dreamcode.domain.model.ChatResponse
import com.evleria.dreamcode.domain.model.Consultation
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.NotificationButton
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.StoredNotification
import com.evleria.dreamcode.domain.model.User
import com.evleria.dreamcode.domain.model.Video
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * The constructor is private so callers go through getInstance. It reads the token from
 * preferences once here; after that, only saveUserAndToken and logout change the in-memory copy.
 */
class AudioShopRepository private constructor(context: Context) {

    companion object {
        /**
         * Every read and write of this field happens inside synchronized(this) in getInstance, so
         * the lock already orders them and the volatile flag only adds visibility.
         */
        @Volatile
        private var instance: AudioShopRepository? = null

        /**
         * The one repository, and so the one Room database, that the view model and the messaging
         * service share. A new application (a new process) gets a new one.
         */
        fun getInstance(context: Context): AudioShopRepository = synchronized(this) {
            // The cached repository is reused only when it was built for this same application
            // context object; otherwise a new repository, with its own Room builder, replaces it.
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: AudioShopRepository(context).also { instance = it }
        }
    }

    private val appContext: Context = context.applicationContext

    /**
     * Every remote call below goes through this Retrofit service.
     */
    private val api: AudioShopApi = RetrofitClient.api

    /**
     * With fallbackToDestructiveMigration, a schema version change that has no migration drops and
     * recreates the tables instead of failing, so cached products, tracks and notifications are
     * lost in that case.
     */
    private val db: AppDatabase = Room.databaseBuilder(
        context.applicationContext,
        AppDatabase::class.java,
        "audio-shop-db"
    ).fallbackToDestructiveMigration().build()

    /**
     * Holds the session keys (token, userId, userName, userEmail, userPhone), the cache owner
     * markers cachedProductsUserId and cachedVideosUserId, push-token state, last-played positions
     * and the JSON caches.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("AudioShopPrefs", Context.MODE_PRIVATE)
    /**
     * Null here means signed out, just as userId -1 does in preferences throughout this class.
     */
    private var token: String? = prefs.getString("token", null)

    // Prevents two concurrent fetchProducts() calls from running their
    // refresh — and their per-account cache reset — at the same time.
    private val productsMutex = Mutex()

    /**
     * The key embeds the product id, so each product keeps its own position; for example, product
     * 12 reads last_played_track_12. With nothing saved it returns 0, the first track.
     */
    fun getLastPlayedTrackIndex(productId: Int): Int {
        return prefs.getInt("last_played_track_$productId", 0)
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * an immediate getLastPlayedTrackIndex already sees the new index.
     */
    fun saveLastPlayedTrackIndex(productId: Int, index: Int) {
        prefs.edit().putInt("last_played_track_$productId", index).apply()
    }

    fun getSavedUser(): User? {
        val id = prefs.getInt("userId", -1)
        val name = prefs.getString("userName", null)
        val email = prefs.getString("userEmail", null)
        val phone = prefs.getString("userPhone", null)
        // A user is returned only when the id, name and email are all present; phone may be null.
        // After logout clears preferences, this returns null.
        return if (id != -1 && name != null && email != null) {
            User(id, name, email, phone)
        } else null
    }

    /**
     * Persists a freshly-authenticated user AND token. If this is a different
     * account than the one last saved, wipes the Room products/tracks tables
     * first.
     */
    private suspend fun saveUserAndToken(user: User, newToken: String) {
        // The in-memory token is switched before the Room work, so calls that run meanwhile
        // already carry the new token.
        token = newToken
        // This compares against the previously saved id before the batch below overwrites it, so
        // the order matters. A first sign-in after logout also counts as a switch, because the
        // cleared id reads as -1.
        if (prefs.getInt("userId", -1) != user.id) {
            db.withTransaction {
                db.productDao().clearProducts()
                db.audioTrackDao().clearAllTracks()
            }
            // Marks the now-empty product cache as owned by the new account, so fetchProducts'
            // failure path does not see a mismatch and clear it again.
            prefs.edit().putInt("cachedProductsUserId", user.id).apply()
        }
        // Written as one apply batch, so the session keys change together.
        prefs.edit()
            .putString("token", newToken)
            .putInt("userId", user.id)
            .putString("userName", user.name)
            .putString("userEmail", user.email)
            .putString("userPhone", user.phone)
            .apply()
    }

    /**
     * Maps network-level failures to an error message a user can actually do
     * something about instead of a raw exception string; null otherwise.
     */
    private fun connectionErrorMessage(e: Throwable): String? {
        // Two independent tests, and either one is enough. The first is a case-insensitive
        // substring match of the message against common network-failure phrases; for example,
        // "Connection reset" matches. The second is the exception type, which catches a
        // SocketTimeoutException even when its message is null.
        val raw = e.message ?: e.toString()
        fun matches(msg: String): Boolean {
            val likelyPatterns = listOf(
                "unable to resolve host",
                "failed to connect",
                "connection refused",
                "connectexception",
                "sockettimeout",
                "timeout",
                "unknownhost",
                "network is unreachable",
                "no address associated",
                "connection reset",
                "broken pipe"
            )
            return likelyPatterns.any { msg.contains(it, ignoreCase = true) }
        }
        // The IOException arm also covers subclasses not named above, when their message mentions
        // timeout or connect.
        val typed = e is UnknownHostException
            || e is ConnectException
            || e is SocketTimeoutException
            || e is NoRouteToHostException
            || (e is IOException && (e.message?.contains("timeout", ignoreCase = true) == true || e.message?.contains("connect", ignoreCase = true) == true))
        // Every match returns the same fixed message, so callers cannot tell a DNS failure from a
        // timeout.
        if (matches(raw) || typed) {
            return "لطفا اینترنت خود را بررسی کنید و از خاموش بودن VPN خود اطمینان حاصل کنید"
        }
        return null
    }

    /**
     * A connection failure takes precedence. Otherwise the exception's own message is shown as it
     * is, and a null or blank message falls back to a generic server-error text.
     */
    private fun toPersianMessage(e: Throwable): String {
        connectionErrorMessage(e)?.let { return it }

        val message = e.message?.takeIf { it.isNotBlank() } ?: return "خطا در ارتباط با سرور"
        return message
    }

    suspend fun sendOtp(phone: String): Result<Unit> {
        return try {
            // The response is discarded; only whether the call threw matters.
            api.sendOtp(SendOtpRequest(phone))
            Result.success(Unit)
        } catch (e: HttpException) {
            // HttpException is caught before the general Exception branch, so status codes reach
            // this mapping instead of toPersianMessage. Codes not listed, such as 502, get a
            // generic text with the number appended.
            val message = when (e.code()) {
                429 -> "تعداد درخواست‌ها بیش از حد مجاز است؛ لطفاً بعداً تلاش کنید"
                404 -> "کاربری با این شماره یافت نشد"
                500 -> "خطای داخلی سرور؛ لطفاً دوباره تلاش کنید"
                503 -> "مسدود شده توسط فایروال سرور (503)"
                else -> "خطای ارتباط با سرور: ${e.code()}"
            }
            Result.failure(Exception(message))
        } catch (e: Exception) {
            // Network failures and any other non-HTTP error.
            Result.failure(Exception(toPersianMessage(e)))
        }
    }

    suspend fun verifyOtp(phone: String, otp: String): Result<User> {
        return try {
            val response = api.verifyOtp(VerifyOtpRequest(phone, otp))
            // The session is saved before success is returned, so a successful Result means the
            // token and user are already persisted and the product cache already matches the
            // account.
            saveUserAndToken(response.user, response.token)
            Result.success(response.user)
        } catch (e: HttpException) {
            // Unlike sendOtp and login, the default branch here uses a fixed message with no
            // status code.
            val message = when (e.code()) {
                429 -> "تلاش‌های ناموفق زیاد بود؛ لطفاً ۱۰ دقیقه دیگر تلاش کنید"
                404 -> "کاربری با این شماره یافت نشد"
                500 -> "خطای داخلی سرور؛ لطفاً دوباره تلاش کنید"
                503 -> "خطای 503: دسترسی توسط فایروال یا سرور مسدود شد."
                else -> "کد وارد شده نامعتبر است."
            }
            Result.failure(Exception(message))
        } catch (e: Exception) {
            // Network failures and any other non-HTTP error.
            Result.failure(Exception(toPersianMessage(e)))
        }
    }

    suspend fun login(username: String, password: String): Result<User> {
        return try {
            val response = api.login(LoginRequest(username, password))
            saveUserAndToken(response.user, response.token)
            Result.success(response.user)
        } catch (e: HttpException) {
            // 403 has its own message here, where the OTP calls handle 404. Other codes, 401
            // included, fall to the default branch, which appends the number.
            val message = when (e.code()) {
                429 -> "تلاش‌های ناموفق زیاد بود؛ لطفاً ۱۰ دقیقه دیگر تلاش کنید"
                403 -> "رمز عبور یا نام کاربری اشتباه است"
                500 -> "خطای داخلی سرور؛ لطفاً دوباره تلاش کنید"
                503 -> "خطای 503: دسترسی توسط فایروال یا سرور مسدود شد."
                else -> "خطای ارتباط با سرور: ${e.code()}"
            }
            Result.failure(Exception(message))
        } catch (e: Exception) {
            // Network failures and any other non-HTTP error.
            Result.failure(Exception(toPersianMessage(e)))
        }
    }

    fun getOfflineProducts(userId: Int): Flow<List<Product>> {
        // Only rows tagged with the given user id are read, and the flow emits again whenever the
        // table changes. categoryIds is stored as comma-joined text: "3,7,x" becomes [3, 7]
        // because parts that do not parse are dropped, an empty string becomes an empty list, and
        // a null column stays null.
        return db.productDao().getProductsByUser(userId).map { list ->
            list.map {
                Product(
                    it.id,
                    it.title,
                    it.featuredImage,
                    it.purchaseDate,
                    it.status,
                    it.duration,
                    it.lessonsCount,
                    it.categoryIds?.split(",")?.mapNotNull { idStr -> idStr.toIntOrNull() }
                )
            }
        }
    }

    /** Re-fetches the signed-in user's purchases from the server and overwrites
     *  the local cache. Runs under [productsMutex].
     */
    suspend fun fetchProducts(): Result<Unit> {
        // A return inside withLock is a non-local return from fetchProducts, but withLock releases
        // the mutex in a finally block, so the lock is still freed. The network request also runs
        // while the lock is held, so a second caller waits for the whole fetch.
        return productsMutex.withLock {
            val userId = prefs.getInt("userId", -1)
            val authToken = token
            // Both the saved id and the in-memory token are required; having only one of them
            // fails without a request.
            if (userId == -1 || authToken == null) {
                return Result.failure(IllegalStateException("no signed-in user"))
            }
            return try {
                val serverProducts = api.getPurchasedProducts("Bearer $authToken")
                Log.i("AudioShopRepo", "fetchProducts: userId=$userId -> server returned ${serverProducts.size} products")
                // Guard against applying this fetch's result to a different account if
                // the user logged out/in between the request starting and finishing.
                if (prefs.getInt("userId", -1) != userId) {
                    // The cache and its owner marker are left untouched in this case.
                    return Result.failure(IllegalStateException("user changed while fetching"))
                }

                // Every entity carries the userId captured at the start. Joining the category ids
                // with commas reverses the split in getOfflineProducts; for example, [3, 7] is
                // stored as "3,7".
                val entities = serverProducts.map { p ->
                    ProductEntity(
                        p.id,
                        p.title,
                        p.featuredImage,
                        p.purchaseDate,
                        p.status,
                        p.duration,
                        p.lessonsCount,
                        p.categoryIds?.joinToString(","),
                        userId
                    )
                }
                // Clear and insert run in one transaction, so observers of getOfflineProducts see
                // either the old list or the new one, never the empty table in between.
                db.withTransaction {
                    db.productDao().clearProducts()
                    db.productDao().insertProducts(entities)
                }
                prefs.edit().putInt("cachedProductsUserId", userId).apply()
                Result.success(Unit)
            } catch (e: Exception) {
                Log.e("AudioShopRepo", "fetchProducts failed: ${e.message}", e)
                // On failure the cache is kept if it already belongs to the current account, so
                // the offline list keeps working. Otherwise it is cleared and re-stamped. For
                // example, with user 5 signed in, marker 5 and a timeout, the rows stay; with
                // marker 3, the rows are cleared and the marker becomes 5.
                val currentUserId = prefs.getInt("userId", -1)
                if (prefs.getInt("cachedProductsUserId", -1) != currentUserId) {
                    db.productDao().clearProducts()
                    prefs.edit().putInt("cachedProductsUserId", currentUserId).apply()
                }
                // The raw exception is returned here, not a mapped message.
                Result.failure(e)
            }
        }
    }

    /** Fetches the full product catalog (not just purchased products).
     *  The token is sent only when signed in. */
    suspend fun fetchAllProducts(): Result<List<Product>> {
        return try {
            // The bearer stays null when no token is held, and the catalog request is made anyway.
            val bearer = token?.let { "Bearer $it" }
            Result.success(api.getAllProducts(bearer))
        } catch (e: Exception) {
            Log.e("AudioShopRepo", "fetchAllProducts failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /** Fetches the payment gateways available for a product. */
    suspend fun getPaymentGateways(productId: Int): Result<List<PaymentGateway>> {
        // Fails without a request when no token is held in memory; unlike bearerToken below,
        // preferences are not consulted.
        val authToken = token ?: return Result.failure(IllegalStateException("no signed-in user"))
        return try {
            Result.success(api.getPaymentGateways("Bearer $authToken", productId))
        } catch (e: Exception) {
            Log.e("AudioShopRepo", "getPaymentGateways failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /** Starts a checkout for the product on the given gateway. */
    suspend fun createCheckout(
        productId: Int,
        gatewayId: String,
        couponCode: String?
    ): Result<CheckoutResponse> {
        val authToken = token ?: return Result.failure(IllegalStateException("no signed-in user"))
        return try {
            // A null coupon is sent as an empty string, so the request always carries a coupon
            // value.
            Result.success(api.createCheckout("Bearer $authToken", productId, CheckoutRequest(gatewayId, couponCode ?: "")))
        } catch (e: Exception) {
            Log.e("AudioShopRepo", "createCheckout failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /** Previews a checkout (price + coupon discount) without choosing a
     *  payment gateway. */
    suspend fun getCheckoutPreview(
        productId: Int,
        couponCode: String?
    ): Result<CheckoutPreviewResponse> {
        val authToken = token ?: return Result.failure(IllegalStateException("no signed-in user"))
        return try {
            // No gateway is chosen for a preview, so an empty one is sent.
            Result.success(api.getCheckoutPreview("Bearer $authToken", productId, CheckoutRequest("", couponCode ?: "")))
        } catch (e: Exception) {
            Log.e("AudioShopRepo", "getCheckoutPreview failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /** Clears the in-memory token and all saved preferences. */
    fun logout() {
        // Room rows are not touched here. They are wiped on the next sign-in, because the cleared
        // userId reads as -1, which differs from the new account's id in saveUserAndToken. clear()
        // also drops last-played positions, the push-token markers and every JSON cache.
        token = null
        prefs.edit().clear().apply()
    }

    // ─── Notification inbox (local, offline) ──────────────────────────────────────

    internal fun parseStoredButtons(buttonsJson: String?): List<NotificationButton> {
        // Null, empty or whitespace input and any parse error all give an empty list, so a bad
        // stored payload yields no buttons instead of an exception.
        if (buttonsJson.isNullOrBlank()) return emptyList()
        return try {
            Json.decodeFromString(ListSerializer(NotificationButton.serializer()), buttonsJson)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Persists an incoming push notification to the local inbox, prunes old
     *  entries and returns the new row id. */
    suspend fun saveNotification(
        title: String,
        body: String,
        imageUrl: String?,
        link: String?,
        buttonText: String?,
        buttonsJson: String?,
        messageId: String? = null
    ): Long {
        val dao = db.notificationDao()
        // A missing button text falls back to a fixed label. The timestamp is taken at insert
        // time, and the row starts unread.
        val id = dao.insertNotification(
            NotificationEntity(
                0L,
                title,
                body,
                imageUrl,
                link,
                buttonText ?: "مشاهده",
                buttonsJson,
                System.currentTimeMillis(),
                false,
                messageId
            )
        )
        db.notificationDao().pruneOld()
        // The id comes from the insert above, taken before pruneOld ran.
        return id
    }

    fun getStoredNotifications(): Flow<List<StoredNotification>> {
        // The repository itself is handed to the wrapper flow together with the raw DAO flow.
        return StoredNotificationsFlow(db.notificationDao().getAllNotifications(), this)
    }

    fun getUnreadNotificationCount(): Flow<Int> = db.notificationDao().getUnreadCount()

    suspend fun markAllNotificationsRead() {
        db.notificationDao().markAllRead()
    }

    suspend fun markNotificationRead(id: Long) {
        db.notificationDao().markRead(id)
    }

    /** Registers this device's FCM token for the signed-in user so the server
     *  can target them with notifications. */
    suspend fun registerPushToken(pushToken: String?): Result<Unit> {
        // Unlike the purchase calls, this falls back to the persisted token when the in-memory one
        // is null. It also requires a saved userId.
        val authToken = this.token
            ?: prefs.getString("token", null)
            ?: return Result.failure(IllegalStateException("no signed-in user"))
        if (prefs.getInt("userId", -1) == -1) {
            return Result.failure(IllegalStateException("no signed-in user"))
        }
        return try {
            // A null pushToken is still sent; only a call that does not throw records it as
            // synced.
            api.registerPushToken("Bearer $authToken", PushTokenRequest(pushToken))
            // syncPushToken compares against fcm_token_synced, so this write stops the same token
            // from being registered again.
            prefs.edit().putString("fcm_token_synced", pushToken).apply()
            Log.i("AudioShopRepo", "push token registered for user")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("AudioShopRepo", "push token register failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    fun syncPushToken() {
        try {
            // The work is asynchronous: this method returns before the token arrives, and the
            // listener runs later. The try covers only obtaining the task and attaching the
            // listener, not code run inside the listener.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                val deviceToken = task.result ?: return@addOnCompleteListener
                // The latest device token is stored even when no one is signed in.
                prefs.edit().putString("fcm_token", deviceToken).apply()
                // The topic subscription is repeated on every successful token fetch, whether or
                // not a user is signed in.
                FirebaseMessaging.getInstance().subscribeToTopic("all_users")
                // The server is contacted only when the token differs from the last synced one and
                // a user is signed in. For example, the same token seen again after a restart
                // makes no request.
                if (prefs.getString("fcm_token_synced", null) != deviceToken &&
                    prefs.getInt("userId", -1) != -1
                ) {
                    // A new IO scope is created for each call and no reference to it is kept; the
                    // Result of registerPushToken is not examined.
                    CoroutineScope(Dispatchers.IO).launch {
                        registerPushToken(deviceToken)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AudioShopRepo", "syncPushToken failed: ${e.message}", e)
        }
    }

    fun getOfflineTracks(productId: Int): Flow<List<AudioTrack>> {
        return OfflineTracksFlow(db.audioTrackDao().getTracksForProduct(productId))
    }

    fun getDownloadedTracks(): Flow<List<AudioTrack>> {
        return DownloadedTracksFlow(db.audioTrackDao().getDownloadedTracks())
    }

    suspend fun updateTrackLocalUri(productId: Int, title: String, localUri: String?) {
        // Tracks are addressed by product id plus title; no separate track id is used.
        db.audioTrackDao().updateLocalUri(productId, title, localUri)
    }

    /**
     * Unlike the sign-in path, this runs without a transaction and leaves cachedProductsUserId as
     * it was.
     */
    suspend fun clearOfflineData() {
        db.productDao().clearProducts()
        db.audioTrackDao().clearAllTracks()
    }

    suspend fun fetchAudioTracks(productId: Int): Result<Unit> {
        return try {
            val response = api.getProductAudio("Bearer ${token ?: ""}", productId)
            // Remove cached tracks that are not downloaded (they will be re-fetched).
            db.audioTrackDao().clearNonDownloadedTracks(productId)
            // first() takes one snapshot of the signed-in user's cached products to find this
            // product's cover. If the product is not cached, for example before fetchProducts has
            // run, every track gets an empty image URL.
            val products = db.productDao().getProductsByUser(prefs.getInt("userId", -1)).first()
            val productImage = products.find { it.id == productId }?.featuredImage ?: ""
            // Rows built from the response start with no local file, and a missing media type
            // becomes "audio".
            val entities = response.map { t ->
                AudioTrackEntity(
                    productId = productId,
                    title = t.title,
                    url = t.url,
                    localUri = null,
                    duration = t.duration,
                    orderIndex = t.order,
                    imageUrl = productImage,
                    mediaType = t.mediaType ?: "audio",
                    content = t.content,
                    locked = t.locked
                )
            }
            // Downloaded tracks survive the clear above and are not rebuilt from the response, so
            // the loop below is what brings their locked flag in line with the server, matched by
            // title.
            db.audioTrackDao().insertTracks(entities)
            // Apply the server's locked flag to every stored track of the product.
            response.forEach { t ->
                db.audioTrackDao().updateTrackLocked(productId, t.title, t.locked)
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── News (local caching) ──────────────────────────────────────────────────

    suspend fun fetchNews(page: Int = 1, categoryId: Int? = null): Result<List<News>> {
        return try {
            val news = api.getNews(page, categoryId)
            // Each qualifying success replaces the whole cached list, so getCachedNews only ever
            // offers the first unfiltered page.
            if (page == 1 && categoryId == null) { // Only cache latest global news
                prefs.edit().putString(
                    "cached_news", Json.encodeToString(
                        ListSerializer(News.serializer()), news
                    )
                ).apply()
            }
            Result.success(news)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getCachedNews(): List<News> {
        // A missing or unparseable cache gives an empty list rather than an error; the same holds
        // for the other getCached list readers below.
        val str = prefs.getString("cached_news", null) ?: return emptyList()
        return try {
            Json.decodeFromString(ListSerializer(News.serializer()), str)
        } catch (e: Exception) { emptyList() }
    }

    // ─── Podcast (local caching) ──────────────────────────────────────────────

    suspend fun fetchPodcasts(page: Int = 1, categoryId: Int? = null): Result<List<Podcast>> {
        return try {
            val podcasts = api.getPodcasts(page, categoryId)
            // Same rule as fetchNews: only page 1 with no category filter is written to the cache.
            if (page == 1 && categoryId == null) { // Only cache latest global podcasts
                prefs.edit().putString(
                    "cached_podcasts", Json.encodeToString(
                        ListSerializer(Podcast.serializer()), podcasts
                    )
                ).apply()
            }
            Result.success(podcasts)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getCachedPodcasts(): List<Podcast> {
        val str = prefs.getString("cached_podcasts", null) ?: return emptyList()
        return try {
            Json.decodeFromString(ListSerializer(Podcast.serializer()), str)
        } catch (e: Exception) { emptyList() }
    }

    // ─── Articles (local caching) ─────────────────────────────────────────────

    suspend fun fetchArticles(page: Int = 1, categoryId: Int? = null): Result<List<Article>> {
        return try {
            val articles = api.getArticles(page, categoryId)
            // Articles follow the same single-page caching rule.
            if (page == 1 && categoryId == null) {
                prefs.edit().putString(
                    "cached_articles",
                    Json.encodeToString(ListSerializer(Article.serializer()), articles)
                ).apply()
            }
            Result.success(articles)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getCachedArticles(): List<Article> {
        val str = prefs.getString("cached_articles", null) ?: return emptyList()
        return try {
            Json.decodeFromString(ListSerializer(Article.serializer()), str)
        } catch (e: Exception) { emptyList() }
    }

    // ─── Videos ───────────────────────────────────────────────────────────────

    suspend fun fetchVideos(page: Int = 1, categoryId: Int? = null): Result<List<Video>> {
        return try {
            // The Bearer token is sent only when a user is signed in.
            val authHeader = token?.let { "Bearer $it" }
            val videos = api.getVideos(authHeader, page, categoryId)
            // The video cache is also stamped with the current userId, -1 when signed out, because
            // the list was requested with that user's token.
            if (page == 1 && categoryId == null) {
                prefs.edit()
                    .putString(
                        "cached_videos",
                        Json.encodeToString(
                            ListSerializer(Video.serializer()), videos
                        )
                    )
                    .putInt("cachedVideosUserId", prefs.getInt("userId", -1))
                    .apply()
            }
            Result.success(videos)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getCachedVideos(): List<Video> {
        // A cache made under another account is hidden. For example, a list cached while signed
        // out (-1) and read after signing in as user 5 gives an empty list until fetchVideos runs
        // again.
        if (prefs.getInt("cachedVideosUserId", -1) != prefs.getInt("userId", -1)) return emptyList()
        val str = prefs.getString("cached_videos", null) ?: return emptyList()
        return try {
            Json.decodeFromString(ListSerializer(Video.serializer()), str)
        } catch (e: Exception) { emptyList() }
    }

    // ─── Categories ──────────────────────────────────────────────────────────

    suspend fun fetchCategories(type: String): Result<List<Category>> {
        return try {
            Result.success(api.getCategories(type))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Banners ─────────────────────────────────────────────────────────────

    suspend fun fetchBanners(): Result<List<Banner>> {
        return try {
            // Banners are cached on every success, with no page or filter condition.
            val banners = api.getBanners()
            prefs.edit().putString(
                "cached_banners", Json.encodeToString(
                    ListSerializer(Banner.serializer()), banners
                )
            ).apply()
            Result.success(banners)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getCachedBanners(): List<Banner> {
        val str = prefs.getString("cached_banners", null) ?: return emptyList()
        return try {
            Json.decodeFromString(ListSerializer(Banner.serializer()), str)
        } catch (e: Exception) { emptyList() }
    }

    // ─── App Config ───────────────────────────────────────────────────────────

    suspend fun fetchAppConfig(): Result<AppConfig> {
        return try {
            val config = api.getAppConfig()
            // The whole config replaces the previous cached copy.
            prefs.edit().putString(
                "cached_app_config", Json.encodeToString(
                    AppConfig.serializer(), config
                )
            ).apply()
            Result.success(config)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchArticle(id: Int): Result<Article> {
        return try {
            Result.success(api.getArticle(id))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchAppVersion(): Result<AppVersionInfo> {
        return try {
            Result.success(api.getAppVersion())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getCachedAppConfig(): AppConfig {
        // Never returns null: with no cache or a parse failure, the AppConfig() defaults are
        // returned.
        val str = prefs.getString("cached_app_config", null) ?: return AppConfig()
        return try {
            Json.decodeFromString(AppConfig.serializer(), str)
        } catch (e: Exception) { AppConfig() }
    }

    // ─── Product chat ────────────────────────────────────────────────────────────

    /** Pulls a readable "message" field out of a JSON error body, falling back
     *  to connection and status-code based messages. */
    private fun chatErrorMessage(e: Throwable): String {
        val msg = e.message ?: e.toString()
        val code = if (e is HttpException) e.code() else 0
        var serverMessage = ""
        // errorBody().string() consumes the body, so it is read once here and only the extracted
        // text is kept.
        val rawBody = if (e is HttpException) {
            try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
        } else ""
        if (rawBody.isNotEmpty()) {
            try {
                // The non-greedy pattern takes the first "message" string value in the body and
                // undoes only the \/ escape; for example, {"message":"a\/b"} yields a/b.
                val m = Regex("\"message\"\\s*:\\s*\"(.*?)\"").find(rawBody)
                if (m != null) serverMessage = m.groupValues[1].replace("\\/", "/")
            } catch (_: Exception) {}
        }
        // This check runs after parsing but before the server message is used, so an exception
        // that looks like a network failure always gets the connection message.
        connectionErrorMessage(e)?.let { return it }

        // Order of preference: server-supplied text, then a fixed message per status code, then
        // the exception message unless it is blank or starts with HTTP, as Retrofit's status text
        // does. For example, a 403 with no message field gets the fixed 403 text, and a 418
        // without a body gets the generic text.
        return when {
            serverMessage.isNotBlank() -> serverMessage
            code == 401 -> "نشست شما منقضی شده است"
            code == 403 -> "دوره مشاوره به پایان رسیده است؛ چت فقط قابل مشاهده است"
            code == 413 -> "حجم فایل حداکثر ۲ مگابایت است"
            code == 429 -> "تعداد درخواست‌ها بیش از حد مجاز است؛ لطفاً بعداً تلاش کنید"
            code == 500 -> "خطای داخلی سرور؛ لطفاً دوباره تلاش کنید"
            code == 503 -> "خطای 503: دسترسی توسط فایروال یا سرور مسدود شد."
            msg.isBlank() || msg.startsWith("HTTP") -> "خطا در ارتباط با سرور"
            else -> msg
        }
    }

    private fun bearerToken(): String? {
        // Falls back to the persisted token when the in-memory one is null; the consultation and
        // chat calls below all use this.
        val authToken = token ?: prefs.getString("token", null)
        return authToken?.let { "Bearer $it" }
    }

    suspend fun getConsultations(): Result<List<Consultation>> {
        // No request is made without a token. The failure is a plain Exception here, where the
        // purchase calls use IllegalStateException.
        val auth = bearerToken() ?: return Result.failure(Exception("no signed-in user"))
        return try {
            Result.success(api.getConsultations(auth))
        } catch (e: Exception) {
            Result.failure(Exception(chatErrorMessage(e)))
        }
    }

    suspend fun getChat(productId: Int, afterId: Long = 0L): Result<ChatResponse> {
        val auth = bearerToken() ?: return Result.failure(Exception("no signed-in user"))
        return try {
            Result.success(api.getChat(auth, productId, afterId))
        } catch (e: Exception) {
            Result.failure(Exception(chatErrorMessage(e)))
        }
    }

    suspend fun sendChatText(productId: Int, content: String): Result<ChatMessage> {
        val auth = bearerToken() ?: return Result.failure(Exception("no signed-in user"))
        return try {
            val resp = api.sendChatText(auth, productId, ChatTextRequest(content))
            // A response without a message object counts as a failure even though the request
            // succeeded.
            resp.message?.let { Result.success(it) } ?: Result.failure(Exception("پیام ارسال نشد"))
        } catch (e: Exception) {
            Result.failure(Exception(chatErrorMessage(e)))
        }
    }

    /** Uploads an image or voice clip to the product chat; files larger than
     *  2 MB are rejected before any request is made. */
    suspend fun sendChatMedia(productId: Int, type: String, file: File, content: String): Result<ChatMessage> {
        val auth = bearerToken() ?: return Result.failure(Exception("no signed-in user"))
        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes: a file of exactly that size passes, and
        // one byte more fails. A missing file reports length 0 and passes this check.
        if (file.length() > 2 * 1024 * 1024) {
            return Result.failure(Exception("حجم فایل حداکثر ۲ مگابایت است"))
        }
        return try {
            val typeBody = type.toRequestBody("text/plain".toMediaType())
            val contentBody = content.toRequestBody("text/plain".toMediaType())
            // The type is chosen from the kind and the file name alone. For images, a name ending
            // in png gives image/png and anything else gives image/jpeg. Otherwise wav gives
            // audio/wav, m4a or aac gives audio/mp4, and anything else gives audio/mpeg. For
            // example, "voice" with clip.M4A is lowercased first and so gives audio/mp4.
            val mime = when {
                type == "image" && file.name.lowercase().endsWith("png") -> "image/png"
                type == "image" -> "image/jpeg"
                file.name.lowercase().endsWith("wav") -> "audio/wav"
                file.name.lowercase().endsWith("m4a") || file.name.lowercase().endsWith("aac") -> "audio/mp4"
                else -> "audio/mpeg"
            }
            // Sent under the form field "file" with the original file name, the body read from the
            // file on disk.
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(mime.toMediaType()))
            val resp = api.uploadChatMedia(auth, productId, typeBody, contentBody, part)
            resp.message?.let { Result.success(it) } ?: Result.failure(Exception("فایل ارسال نشد"))
        } catch (e: Exception) {
            Result.failure(Exception(chatErrorMessage(e)))
        }
    }

    suspend fun markChatRead(productId: Int): Result<Unit> {
        val auth = bearerToken() ?: return Result.failure(Exception("no signed-in user"))
        return try {
            // The response body is not used; reaching the next line means success.
            api.markChatRead(auth, productId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception(chatErrorMessage(e)))
        }
    }
}
