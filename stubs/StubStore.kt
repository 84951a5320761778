// Local stand-in for the app's WordPress server, for tests and local runs: the data it keeps.
// StubStore reads stubs/seed.json into these classes and holds every change the requests make
// (tokens, OTPs, push tokens, orders, purchases, consultations, chat messages, uploads).
// AudioShopStubServer (same folder) turns HTTP requests into calls on it.
package com.evleria.dreamcode.stubs

import com.squareup.moshi.Moshi
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.random.Random

class StubUser(val id: Int, val username: String, val name: String, val email: String, val phone: String?, val password: String)
class StubCategory(val id: Int, val name: String, val type: String)
class StubTrack(val title: String, val file: String, val duration: String, val order: Int, val mediaType: String, val content: String)
class StubProduct(
    val id: Int, val title: String, val subtitle: String, val image: String, val description: String, val duration: String,
    val categoryIds: List<Int>, val regularPrice: Int, val salePrice: Int?, val consultationDays: Int?, val tracks: List<StubTrack>,
) {
    val price: Int get() = salePrice ?: regularPrice
}
/** An article or a news item. */
class StubPost(val id: Int, val title: String, val excerpt: String, val content: String, val image: String, val date: String, val categoryIds: List<Int>)
class StubPodcast(val id: Int, val title: String, val file: String, val image: String, val duration: String, val content: String, val mediaType: String, val categoryIds: List<Int>)
class StubVideo(val id: Int, val title: String, val file: String, val image: String, val duration: String, val content: String, val associatedProductId: Int?, val categoryIds: List<Int>)
class StubBanner(val id: Int, val title: String, val image: String, val target: String?)
class StubCoupon(val code: String, val type: String, val amount: Int)
class StubGateway(val id: String, val title: String, val description: String, val icon: String)

class StubPurchase(val userId: Int, val productId: Int, val date: String)
class StubConsultation(val userId: Int, val productId: Int, val totalDays: Int, val expireAt: Long /* unix seconds */)
class StubMessage(
    val id: Long, val userId: Int, val productId: Int, val sender: String, val type: String, val content: String,
    val file: String /* relative path or "" */, var isRead: Boolean, val date: String,
)
class StubOrder(
    val id: Int, val userId: Int, val productId: Int, val gatewayId: String, val couponCode: String,
    val total: Double, var status: String /* pending | completed */, val date: String,
)
class StubOtp(val code: String, val expiresAt: Long, val sentAt: Long, var failures: Int = 0)
class StubUpload(val contentType: String, val bytes: ByteArray)

/** Prices of one checkout, as checkout-preview reports them. */
class Quote(val regular: Double, val subtotal: Double, val productDiscount: Double, val couponDiscount: Double, val couponApplied: Boolean) {
    val discount get() = productDiscount + couponDiscount
    val total get() = subtotal - couponDiscount
}

/** Thrown by the store for a request it refuses; the server answers it as {code, message, data:{status}}. */
class StubError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

/**
 * All state of the stand-in. Not thread-safe by itself: the server calls it under one lock.
 * [clock] gives the time in milliseconds; tests may replace it (e.g. to let an OTP expire).
 */
class StubStore(private val seedFile: File, var clock: () -> Long = System::currentTimeMillis) {
    companion object {
        const val OTP_TTL_MS = 5 * 60_000L
        const val OTP_RESEND_MS = 60_000L
        const val OTP_MAX_FAILURES = 5
        const val MAX_UPLOAD_BYTES = 2 * 1024 * 1024
        private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Tehran"))
    }

    var pageSize = 5; private set
    var currency = "IRT"; private set
    lateinit var users: List<StubUser>; private set
    lateinit var categories: List<StubCategory>; private set
    lateinit var products: List<StubProduct>; private set
    lateinit var articles: List<StubPost>; private set
    lateinit var news: List<StubPost>; private set
    lateinit var podcasts: List<StubPodcast>; private set
    lateinit var videos: List<StubVideo>; private set
    lateinit var banners: List<StubBanner>; private set
    lateinit var coupons: List<StubCoupon>; private set
    lateinit var gateways: List<StubGateway>; private set
    lateinit var appConfig: Map<String, Any?>; private set
    lateinit var appVersion: Map<String, Any?>; private set

    val tokens = mutableMapOf<String, Int>()                 // bearer token -> user id
    val otps = mutableMapOf<String, StubOtp>()               // normalised phone -> code
    val pushTokens = mutableMapOf<Int, MutableList<String>>() // user id -> device tokens
    val purchases = mutableListOf<StubPurchase>()
    val orders = mutableListOf<StubOrder>()
    val consultations = mutableListOf<StubConsultation>()
    val messages = mutableListOf<StubMessage>()
    val uploads = mutableMapOf<String, StubUpload>()         // "uploads/<name>" -> file
    private var nextOrderId = 5001
    private var nextMessageId = 1L

    init { reset() }

    fun now(): String = DATE.format(Instant.ofEpochMilli(clock()))

    /** Drops every change and reads seed.json again. */
    @Suppress("UNCHECKED_CAST")
    fun reset() {
        val seed = Moshi.Builder().build().adapter(Any::class.java).fromJson(seedFile.readText()) as Map<String, Any?>
        pageSize = seed.int("pageSize")
        currency = seed.str("currency")
        users = seed.objs("users").map { StubUser(it.int("id"), it.str("username"), it.str("name"), it.str("email"), it.strOrNull("phone"), it.str("password")) }
        categories = seed.objs("categories").map { StubCategory(it.int("id"), it.str("name"), it.str("type")) }
        products = seed.objs("products").map { p ->
            StubProduct(
                p.int("id"), p.str("title"), p.str("subtitle"), p.str("image"), p.str("description"), p.str("duration"),
                p.ints("categoryIds"), p.int("regularPrice"), p.intOrNull("salePrice"), p.intOrNull("consultationDays"),
                p.objs("tracks").map { t ->
                    StubTrack(t.str("title"), t.str("file"), t.str("duration"), t.int("order"), t.str("mediaType"), t.str("content"))
                },
            )
        }
        fun posts(key: String) = seed.objs(key).map {
            StubPost(it.int("id"), it.str("title"), it.str("excerpt"), it.str("content"), it.str("image"), it.str("date"), it.ints("categoryIds"))
        }
        articles = posts("articles")
        news = posts("news")
        podcasts = seed.objs("podcasts").map {
            StubPodcast(it.int("id"), it.str("title"), it.str("file"), it.str("image"), it.str("duration"), it.str("content"), it.str("mediaType"), it.ints("categoryIds"))
        }
        videos = seed.objs("videos").map {
            StubVideo(it.int("id"), it.str("title"), it.str("file"), it.str("image"), it.str("duration"), it.str("content"), it.intOrNull("associatedProductId"), it.ints("categoryIds"))
        }
        banners = seed.objs("banners").map { StubBanner(it.int("id"), it.str("title"), it.str("image"), it.strOrNull("target")) }
        coupons = seed.objs("coupons").map { StubCoupon(it.str("code"), it.str("type"), it.int("amount")) }
        gateways = seed.objs("gateways").map { StubGateway(it.str("id"), it.str("title"), it.str("description"), it.str("icon")) }
        // Whole numbers come out of Moshi as Doubles: give them back as Ints (versionCode is an Int).
        fun whole(m: Any?) = (m as Map<String, Any?>).mapValues { (_, v) -> if (v is Double && v % 1.0 == 0.0) v.toInt() else v }
        appConfig = whole(seed["appConfig"])
        appVersion = whole(seed["appVersion"])

        tokens.clear(); otps.clear(); pushTokens.clear(); orders.clear(); uploads.clear()
        purchases.clear(); consultations.clear(); messages.clear()
        seed.objs("purchases").forEach { purchases += StubPurchase(it.int("userId"), it.int("productId"), it.str("date")) }
        val nowSec = clock() / 1000
        seed.objs("consultations").forEach { c ->
            val userId = c.int("userId")
            val productId = c.int("productId")
            consultations += StubConsultation(userId, productId, c.int("totalDays"), nowSec + c.int("expiresInDays") * 86_400L)
            c.objs("messages").forEach { m ->
                messages += StubMessage(
                    m.long("id"), userId, productId, m.str("sender"), m.str("type"), m.str("content"),
                    m.strOrNull("file") ?: "", m["isRead"] == true, m.str("date"),
                )
            }
        }
        nextOrderId = 5001
        nextMessageId = (messages.maxOfOrNull { it.id } ?: 0L) + 1
    }

    // ─── accounts ────────────────────────────────────────────────────────────

    fun userByToken(token: String?): StubUser? = tokens[token]?.let { id -> users.firstOrNull { it.id == id } }

    private fun newToken(user: StubUser): String {
        val token = (1..40).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")
        tokens[token] = user.id
        return token
    }

    /** Returns a new token for the user whose email or username and password match. */
    fun login(usernameOrEmail: String, password: String): Pair<String, StubUser> {
        val user = users.firstOrNull {
            (it.email.equals(usernameOrEmail.trim(), ignoreCase = true) || it.username == usernameOrEmail.trim()) && it.password == password
        } ?: throw StubError(403, "invalid_credentials", "رمز عبور یا نام کاربری اشتباه است")
        return newToken(user) to user
    }

    /** 09xxxxxxxxx from any of +989…, 989…, 9…, 09… */
    fun normalisePhone(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        return when {
            digits.startsWith("98") && digits.length == 12 -> "0" + digits.drop(2)
            digits.startsWith("9") && digits.length == 10 -> "0$digits"
            else -> digits
        }
    }

    private fun userByPhone(phone: String): StubUser {
        val p = normalisePhone(phone)
        return users.firstOrNull { it.phone != null && normalisePhone(it.phone) == p }
            ?: throw StubError(404, "user_not_found", "کاربری با این شماره یافت نشد")
    }

    /** Makes a 6-digit code for the phone and returns it (the server prints it: the SMS stand-in). */
    fun sendOtp(phone: String): String {
        userByPhone(phone)
        val key = normalisePhone(phone)
        val last = otps[key]
        if (last != null && clock() - last.sentAt < OTP_RESEND_MS) {
            throw StubError(429, "too_many_requests", "تعداد درخواست‌ها بیش از حد مجاز است؛ لطفاً بعداً تلاش کنید")
        }
        val code = Random.nextInt(100_000, 1_000_000).toString()
        otps[key] = StubOtp(code, clock() + OTP_TTL_MS, clock())
        return code
    }

    fun verifyOtp(phone: String, code: String): Pair<String, StubUser> {
        val user = userByPhone(phone)
        val key = normalisePhone(phone)
        val otp = otps[key] ?: throw StubError(400, "invalid_otp", "ابتدا کد تأیید را درخواست کنید")
        if (clock() > otp.expiresAt) {
            otps.remove(key)
            throw StubError(400, "otp_expired", "کد تأیید منقضی شده است")
        }
        if (otp.code != code.trim()) {
            otp.failures++
            if (otp.failures >= OTP_MAX_FAILURES) {
                otps.remove(key)
                throw StubError(429, "too_many_attempts", "تلاش‌های ناموفق زیاد بود؛ لطفاً کد تازه بگیرید")
            }
            throw StubError(400, "invalid_otp", "کد وارد شده نامعتبر است.")
        }
        otps.remove(key)
        return newToken(user) to user
    }

    fun addPushToken(user: StubUser, token: String) {
        val list = pushTokens.getOrPut(user.id) { mutableListOf() }
        if (token !in list) list += token
    }

    // ─── catalogue and purchases ─────────────────────────────────────────────

    fun product(id: Int): StubProduct =
        products.firstOrNull { it.id == id } ?: throw StubError(404, "product_not_found", "محصول یافت نشد")

    fun purchaseOf(userId: Int?, productId: Int): StubPurchase? =
        purchases.firstOrNull { it.userId == userId && it.productId == productId }

    /** Gives the product to the user; a consultation product also opens (or renews) its consultation. */
    fun grant(userId: Int, productId: Int) {
        if (purchaseOf(userId, productId) == null) purchases += StubPurchase(userId, productId, now())
        val days = product(productId).consultationDays ?: return
        consultations.removeAll { it.userId == userId && it.productId == productId } // buying again renews it
        consultations += StubConsultation(userId, productId, days, clock() / 1000 + days * 86_400L)
    }

    fun quote(product: StubProduct, couponCode: String): Quote {
        val regular = product.regularPrice.toDouble()
        val subtotal = product.price.toDouble()
        if (couponCode.isBlank()) return Quote(regular, subtotal, regular - subtotal, 0.0, false)
        val coupon = coupons.firstOrNull { it.code.equals(couponCode.trim(), ignoreCase = true) }
            ?: throw StubError(400, "invalid_coupon", "کد تخفیف «${couponCode.trim()}» معتبر نیست")
        val off = if (coupon.type == "percent") subtotal * coupon.amount / 100 else coupon.amount.toDouble()
        return Quote(regular, subtotal, regular - subtotal, off.coerceAtMost(subtotal), true)
    }

    /** A total of 0 completes at once; otherwise a pending order waits for the billing service. */
    fun checkout(user: StubUser, productId: Int, gatewayId: String, couponCode: String): StubOrder {
        val product = product(productId)
        if (purchaseOf(user.id, productId) != null && product.consultationDays == null) throw StubError(400, "already_purchased", "این دوره را قبلاً خریده‌اید")
        val total = quote(product, couponCode).total
        if (total > 0 && gateways.none { it.id == gatewayId }) throw StubError(400, "invalid_gateway", "درگاه پرداخت نامعتبر است")
        val order = StubOrder(nextOrderId++, user.id, productId, gatewayId, couponCode.trim(), total, "pending", now())
        orders += order
        if (total == 0.0) markPaid(order.id)
        return order
    }

    fun markPaid(orderId: Int): Boolean {
        val order = orders.firstOrNull { it.id == orderId } ?: return false
        order.status = "completed"
        grant(order.userId, order.productId)
        return true
    }

    // ─── consultations and chat ──────────────────────────────────────────────

    fun consultation(userId: Int, productId: Int): StubConsultation =
        consultations.firstOrNull { it.userId == userId && it.productId == productId }
            ?: throw StubError(404, "consultation_not_found", "مشاوره‌ای برای این محصول ندارید")

    fun isActive(c: StubConsultation) = c.expireAt * 1000 > clock()
    fun remainingDays(c: StubConsultation): Int =
        if (!isActive(c)) 0 else ((c.expireAt * 1000 - clock() + 86_399_999L) / 86_400_000L).toInt()

    fun chat(userId: Int, productId: Int): List<StubMessage> =
        messages.filter { it.userId == userId && it.productId == productId }.sortedBy { it.id }

    fun unreadCount(c: StubConsultation) = chat(c.userId, c.productId).count { it.sender != "user" && !it.isRead }

    /** A message from the user (sender "user") or from the adviser (any other sender). */
    fun addMessage(userId: Int, productId: Int, sender: String, type: String, content: String, file: String = ""): StubMessage {
        val c = consultation(userId, productId)
        if (sender == "user" && !isActive(c)) {
            throw StubError(403, "consultation_expired", "دوره مشاوره به پایان رسیده است؛ چت فقط قابل مشاهده است")
        }
        val m = StubMessage(nextMessageId++, userId, productId, sender, type, content, file, false, now())
        messages += m
        return m
    }

    fun storeUpload(fileName: String, contentType: String, bytes: ByteArray): String {
        val safe = fileName.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60).ifBlank { "file" }
        val path = "uploads/${uploads.size + 1}-$safe"
        uploads[path] = StubUpload(contentType, bytes)
        return path
    }

    fun markRead(userId: Int, productId: Int): Int {
        consultation(userId, productId)
        val unread = chat(userId, productId).filter { it.sender != "user" && !it.isRead }
        unread.forEach { it.isRead = true }
        return unread.size
    }
}

// Small readers for the plain Map/List tree Moshi gives for seed.json (its numbers are Doubles).
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.objs(key: String) = (this[key] as List<Map<String, Any?>>?).orEmpty()
private fun Map<String, Any?>.str(key: String) = this[key] as? String ?: error("seed.json: '$key' missing in $this")
private fun Map<String, Any?>.strOrNull(key: String) = this[key] as String?
private fun Map<String, Any?>.int(key: String) = (this[key] as? Double ?: error("seed.json: '$key' missing in $this")).toInt()
private fun Map<String, Any?>.intOrNull(key: String) = (this[key] as Double?)?.toInt()
private fun Map<String, Any?>.long(key: String) = (this[key] as Double).toLong()
private fun Map<String, Any?>.ints(key: String) = (this[key] as List<*>?).orEmpty().map { (it as Double).toInt() }
