// Local stand-in for the app's WordPress server, for tests and local runs.
//
// It answers the routes the app calls under <base>wp-json/audio-shop/v1/ (see AudioShopApi.kt),
// <base>wp-json/wp/v2/product/{id}?_embed (CourseCardRepository), serves files (files/…, chat
// uploads under uploads/…) and plain pages: shop/ (also / ), course/{id}/ (also /?p={id}) and
// pay/{orderId} (the payment page a checkout redirects to). Every answer is computed from
// StubStore, which starts from stubs/seed.json; every write changes it.
//
// Stand-ins for outside services:
//  - SMS gateway: a one-time code is printed to the console ("[stub] OTP for <phone>: <code>").
//  - Payment gateway (billing service): an order stays unpaid; pay/{orderId} shows it as unpaid.
//    Only a test's own in-process call, markOrderPaid, pays it and grants the purchase.
//
// Use from tests (one server per JVM, reset between tests):
//   val server = AudioShopStubServer().start(0)   // free loopback port
//   server.baseUrl                 // "http://127.0.0.1:PORT/" (trailing slash): the app's <site>
//   server.reset()                 // back to the seed state (tokens, OTPs, orders, chats, uploads…)
//   server.stop()
// In-process calls for tests only (no HTTP route reaches them):
//   otpFor(phone): String?                       the code the last send-otp made, if still valid
//   markOrderPaid(orderId): Boolean              the billing service says paid: grants the purchase
//   addAdviserReply(productId, text, userId?)    an adviser's text message; returns its id
//   pushTokensOf(userId): List<String>           device tokens stored by push-token
//   purchasedProductIds(userId): Set<Int>
//   orderStatus(orderId): String?                "pending" or "completed"
//   chatOf(userId, productId): List<StubMessage> the stored conversation
//   store                                        everything else (StubStore), e.g. store.clock
// Standalone: main(arrayOf("8080")) prints the base URL. seed.json and files/ are looked up in
// the folder given by -Dstubs.dir, else ./stubs (or ../stubs, …) from the working directory.
package com.evleria.dreamcode.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AudioShopStubServer(val stubsDir: File = defaultStubsDir()) {
    val store = StubStore(File(stubsDir, "seed.json"))
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    val port: Int get() = server?.address?.port ?: error("server not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): AudioShopStubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        executor = Executors.newCachedThreadPool { r -> Thread(r, "audio-shop-stub").apply { isDaemon = true } }
        s.executor = executor
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    fun reset() = synchronized(store) { store.clock = System::currentTimeMillis; store.reset() }

    // ─── in-process calls for tests ──────────────────────────────────────────

    fun otpFor(phone: String): String? = synchronized(store) {
        store.otps[store.normalisePhone(phone)]?.takeIf { store.clock() <= it.expiresAt }?.code
    }

    fun markOrderPaid(orderId: Int): Boolean = synchronized(store) { store.markPaid(orderId) }

    fun addAdviserReply(productId: Int, text: String, userId: Int? = null): Long = synchronized(store) {
        val uid = userId ?: store.consultations.firstOrNull { it.productId == productId }?.userId ?: error("no consultation for product $productId")
        store.addMessage(uid, productId, "adviser", "text", text).id
    }

    fun pushTokensOf(userId: Int): List<String> = synchronized(store) { store.pushTokens[userId].orEmpty().toList() }
    fun purchasedProductIds(userId: Int): Set<Int> = synchronized(store) { store.purchases.filter { it.userId == userId }.map { it.productId }.toSet() }
    fun orderStatus(orderId: Int): String? = synchronized(store) { store.orders.firstOrNull { it.id == orderId }?.status }
    fun chatOf(userId: Int, productId: Int): List<StubMessage> = synchronized(store) { store.chat(userId, productId) }

    // ─── HTTP plumbing ───────────────────────────────────────────────────────

    private enum class Auth { NONE, OPTIONAL, REQUIRED }

    private class Res(val status: Int, val type: String, val body: ByteArray)

    private class Call(val ex: HttpExchange, val body: ByteArray, val groups: List<String>, val user: StubUser?) {
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val id: Int get() = groups[0].toInt()
        val me: StubUser get() = user!!
    }

    private class Route(val method: String, val pattern: Regex, val auth: Auth, val handle: (Call) -> Any)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val res = try {
            val body = ex.requestBody.readAllBytes()
            synchronized(store) { dispatch(ex, path, body) }
        } catch (e: StubError) {
            jsonRes(e.status, error(e.status, e.code, e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            jsonRes(500, error(500, "internal_error", "خطای داخلی سرور؛ لطفاً دوباره تلاش کنید"))
        }
        ex.responseHeaders.add("Content-Type", res.type)
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(res.status, if (head || res.body.isEmpty()) -1 else res.body.size.toLong())
        if (!head) ex.responseBody.write(res.body)
    }

    private fun dispatch(ex: HttpExchange, path: String, body: ByteArray): Res {
        val method = if (ex.requestMethod == "HEAD") "GET" else ex.requestMethod
        for (route in routes) {
            val m = route.pattern.matchEntire(path) ?: continue
            if (route.method != method) continue
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
            val user = if (route.auth == Auth.NONE) null else store.userByToken(token)
            if (route.auth == Auth.REQUIRED && user == null) throw StubError(401, "rest_forbidden", "نشست شما منقضی شده است")
            val out = route.handle(Call(ex, body, m.groupValues.drop(1), user))
            return out as? Res ?: jsonRes(200, out)
        }
        throw StubError(404, "rest_no_route", "مسیری با این آدرس و روش یافت نشد")
    }

    private fun jsonRes(status: Int, value: Any) = Res(status, "application/json; charset=UTF-8", json.toJson(value).toByteArray())
    private fun error(status: Int, code: String, message: String) = mapOf("code" to code, "message" to message, "data" to mapOf("status" to status))

    @Suppress("UNCHECKED_CAST")
    private fun Call.field(name: String): String {
        val map = runCatching { json.fromJson(String(body, Charsets.UTF_8)) as? Map<String, Any?> }.getOrNull()
            ?: throw StubError(400, "invalid_json", "بدنه درخواست JSON معتبر نیست")
        return map[name] as? String ?: throw StubError(400, "missing_field", "فیلد $name لازم است")
    }

    /** An absolute address on this server for a relative seed path; absolute URLs stay as they are. */
    private fun url(rel: String?): String = when {
        rel.isNullOrEmpty() -> ""
        rel.startsWith("http://") || rel.startsWith("https://") -> rel
        else -> baseUrl + rel.removePrefix("/")
    }
    private fun text(s: String) = s.replace("{base}", baseUrl)

    // ─── JSON shapes (keys = the app's Kotlin property names or their @Json names) ─────────

    private fun userJson(u: StubUser) = mapOf("id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone)

    private fun productJson(p: StubProduct, user: StubUser?): Map<String, Any?> {
        val purchase = store.purchaseOf(user?.id, p.id)
        return mapOf(
            "id" to p.id, "title" to p.title, "featuredImage" to url(p.image),
            "purchaseDate" to (purchase?.date ?: ""), "status" to (if (purchase != null) "completed" else "publish"),
            "duration" to p.duration, "lessonsCount" to p.tracks.size, "categoryIds" to p.categoryIds,
            "description" to text(p.description), "buyUrl" to url("course/${p.id}/"),
            "price" to p.price.toString(), "regularPrice" to p.regularPrice.toString(), "currency" to store.currency,
        )
    }

    private fun postJson(p: StubPost) = mapOf(
        "id" to p.id, "title" to p.title, "excerpt" to p.excerpt, "content" to text(p.content), "imageUrl" to url(p.image), "date" to p.date,
    )

    private fun podcastJson(p: StubPodcast) = mapOf(
        "id" to p.id, "title" to p.title, "url" to url(p.file), "imageUrl" to url(p.image), "duration" to p.duration,
        "content" to text(p.content), "mediaType" to p.mediaType,
    )

    private fun videoJson(v: StubVideo): Map<String, Any?> {
        val p = v.associatedProductId?.let { store.product(it) }
        return mapOf(
            "id" to v.id, "title" to v.title, "url" to url(v.file), "imageUrl" to url(v.image), "duration" to v.duration,
            "content" to text(v.content),
            "regularPrice" to p?.regularPrice?.toString(), "salePrice" to p?.salePrice?.toString(), "currency" to p?.let { store.currency },
            "associatedProduct" to p?.let {
                mapOf("id" to it.id, "title" to it.title, "featuredImage" to url(it.image), "price" to it.price.toString(), "regularPrice" to it.regularPrice.toString())
            },
        )
    }

    private fun messageJson(m: StubMessage) = mapOf(
        "id" to m.id, "sender" to m.sender, "type" to m.type, "content" to m.content, "fileUrl" to url(m.file), "isRead" to m.isRead, "date" to m.date,
    )

    private fun consultationJson(c: StubConsultation): Map<String, Any?> {
        val p = store.product(c.productId)
        return mapOf(
            "id" to p.id, "title" to p.title, "featuredImage" to url(p.image), "totalDays" to c.totalDays, "expireAt" to c.expireAt,
            "remainingDays" to store.remainingDays(c), "active" to store.isActive(c), "unreadCount" to store.unreadCount(c),
        )
    }

    /** Page N (from 1) of a list, filtered by the category query; past the end it is empty. */
    private fun <T> Call.page(items: List<T>, categories: (T) -> List<Int>): List<T> {
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val category = query["category"]?.toIntOrNull()
        return items.filter { category == null || category in categories(it) }.drop((page - 1) * store.pageSize).take(store.pageSize)
    }

    private fun loginJson(result: Pair<String, StubUser>) = mapOf("token" to result.first, "user" to userJson(result.second))

    // ─── routes ──────────────────────────────────────────────────────────────

    private val api = "wp-json/audio-shop/v1/"
    private fun r(method: String, path: String, auth: Auth = Auth.NONE, handle: (Call) -> Any) = Route(method, Regex(path), auth, handle)

    private val routes: List<Route> = listOf(
        r("POST", "${api}login") { loginJson(store.login(it.field("username_or_email"), it.field("password"))) },
        r("POST", "${api}send-otp") {
            val phone = it.field("phone")
            val code = store.sendOtp(phone)
            println("[stub] OTP for ${store.normalisePhone(phone)}: $code")
            mapOf("message" to "کد تأیید ارسال شد")
        },
        r("POST", "${api}verify-otp") { loginJson(store.verifyOtp(it.field("phone"), it.field("otp"))) },
        r("GET", "${api}app-version") { store.appVersion + mapOf("apkUrl" to url(store.appVersion["apkUrl"] as String?)) },
        r("GET", "${api}app-config") {
            store.appConfig + mapOf("storeUrl" to url(store.appConfig["storeUrl"] as String?), "storeIconUrl" to url(store.appConfig["storeIconUrl"] as String?))
        },
        r("POST", "${api}push-token", Auth.REQUIRED) { call ->
            // The key the app's PushTokenRequest sends.
            val token = runCatching { call.field("push_token") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: throw StubError(400, "missing_field", "فیلد push_token لازم است")
            store.addPushToken(call.me, token)
            mapOf("message" to "توکن ثبت شد")
        },
        r("GET", "${api}products", Auth.OPTIONAL) { call -> store.products.map { productJson(it, call.user) } },
        r("GET", "${api}purchased-products", Auth.REQUIRED) { call ->
            store.purchases.filter { it.userId == call.me.id }.sortedByDescending { it.date }.map { productJson(store.product(it.productId), call.me) }
        },
        r("GET", "${api}videos", Auth.OPTIONAL) { call -> call.page(store.videos) { it.categoryIds }.map(::videoJson) },
        r("GET", "${api}articles") { call -> call.page(store.articles) { it.categoryIds }.map(::postJson) },
        r("GET", "${api}news") { call -> call.page(store.news) { it.categoryIds }.map(::postJson) },
        r("GET", "${api}podcasts") { call -> call.page(store.podcasts) { it.categoryIds }.map(::podcastJson) },
        r("GET", "${api}article/(\\d+)") { call ->
            postJson(store.articles.firstOrNull { it.id == call.id } ?: throw StubError(404, "article_not_found", "مقاله یافت نشد"))
        },
        r("GET", "${api}categories") { call ->
            val type = call.query["type"]
            val items: List<List<Int>> = when (type) {
                "video" -> store.videos.map { it.categoryIds }
                "podcast" -> store.podcasts.map { it.categoryIds }
                "news" -> store.news.map { it.categoryIds }
                "category" -> store.articles.map { it.categoryIds }
                "product" -> store.products.map { it.categoryIds }
                else -> throw StubError(400, "invalid_type", "نوع دسته‌بندی نامعتبر است")
            }
            store.categories.filter { it.type == type }.map { c -> mapOf("id" to c.id, "name" to c.name, "count" to items.count { c.id in it }) }
        },
        r("GET", "${api}banners") {
            store.banners.map { b -> mapOf("id" to b.id, "title" to b.title, "imageUrl" to url(b.image), "targetUrl" to b.target?.let(::url)) }
        },
        r("GET", "${api}product/(\\d+)/audio", Auth.REQUIRED) { call ->
            val p = store.product(call.id)
            val owned = store.purchaseOf(call.me.id, p.id) != null
            p.tracks.sortedBy { it.order }.map { t ->
                mapOf(
                    "title" to t.title, "url" to url(t.file), "duration" to t.duration, "order" to t.order,
                    "mediaType" to t.mediaType, "content" to text(t.content), "locked" to !owned,
                )
            }
        },
        r("GET", "${api}product/(\\d+)/payment-gateways", Auth.REQUIRED) { call ->
            store.product(call.id)
            store.gateways.map { g -> mapOf("id" to g.id, "title" to g.title, "description" to g.description, "iconUrl" to url(g.icon)) }
        },
        r("POST", "${api}product/(\\d+)/checkout-preview", Auth.REQUIRED) { call ->
            val q = store.quote(store.product(call.id), runCatching { call.field("coupon_code") }.getOrDefault(""))
            mapOf(
                "regular_price" to q.regular, "subtotal" to q.subtotal, "discount" to q.discount, "product_discount" to q.productDiscount,
                "coupon_discount" to q.couponDiscount, "total" to q.total, "currency" to store.currency, "coupon_applied" to q.couponApplied,
            )
        },
        r("POST", "${api}product/(\\d+)/checkout", Auth.REQUIRED) { call ->
            val gateway = runCatching { call.field("gateway_id") }.getOrDefault("")
            val order = store.checkout(call.me, call.id, gateway, runCatching { call.field("coupon_code") }.getOrDefault(""))
            mapOf("order_id" to order.id, "redirect_url" to url("pay/${order.id}"), "payment_required" to (order.status != "completed"))
        },
        r("GET", "${api}consultations", Auth.REQUIRED) { call ->
            store.consultations.filter { it.userId == call.me.id }.sortedByDescending { it.expireAt }.map(::consultationJson)
        },
        r("GET", "${api}chat/(\\d+)", Auth.REQUIRED) { call ->
            val c = store.consultation(call.me.id, call.id)
            val p = store.product(c.productId)
            val after = call.query["after_id"]?.toLongOrNull() ?: 0L
            mapOf(
                "product" to mapOf("id" to p.id, "title" to p.title, "featuredImage" to url(p.image)),
                "remainingDays" to store.remainingDays(c), "expireAt" to c.expireAt, "active" to store.isActive(c),
                "messages" to store.chat(call.me.id, call.id).filter { it.id > after }.map(::messageJson),
            )
        },
        r("POST", "${api}chat/(\\d+)", Auth.REQUIRED) { call ->
            val content = call.field("content").trim()
            if (content.isEmpty()) throw StubError(400, "empty_message", "پیام خالی است")
            mapOf("status" to "ok", "message" to messageJson(store.addMessage(call.me.id, call.id, "user", "text", content)))
        },
        r("POST", "${api}chat/(\\d+)/media", Auth.REQUIRED) { call ->
            val c = store.consultation(call.me.id, call.id)
            if (!store.isActive(c)) throw StubError(403, "consultation_expired", "دوره مشاوره به پایان رسیده است؛ چت فقط قابل مشاهده است")
            val parts = parseMultipart(call.ex.requestHeaders.getFirst("Content-Type").orEmpty(), call.body)
            val type = parts["type"]?.text()?.trim().orEmpty()
            if (type !in setOf("image", "voice", "file")) throw StubError(400, "invalid_type", "نوع فایل نامعتبر است")
            val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw StubError(400, "missing_file", "فایلی ارسال نشد")
            if (file.bytes.size > StubStore.MAX_UPLOAD_BYTES) throw StubError(413, "file_too_large", "حجم فایل حداکثر ۲ مگابایت است")
            val path = store.storeUpload(file.fileName ?: type, file.contentType ?: "application/octet-stream", file.bytes)
            val content = parts["content"]?.text().orEmpty()
            mapOf("status" to "ok", "message" to messageJson(store.addMessage(call.me.id, call.id, "user", type, content, path)))
        },
        r("POST", "${api}chat/(\\d+)/read", Auth.REQUIRED) { call ->
            store.markRead(call.me.id, call.id)
            mapOf("status" to "ok")
        },
        r("GET", "${api}course-card/(\\d+)") { call ->
            val p = store.products.firstOrNull { it.id == call.id }
                ?: return@r jsonRes(404, error(404, "course_not_found", "دوره یافت نشد"))
            mapOf("title" to p.title, "subtitle" to p.subtitle, "image" to url(p.image), "link" to url("course/${p.id}/"))
        },
        r("GET", "wp-json/wp/v2/product/(\\d+)") { call ->
            val p = store.products.firstOrNull { it.id == call.id }
                ?: return@r jsonRes(404, error(404, "rest_post_invalid_id", "شناسه نامعتبر است"))
            // Only id, title, excerpt, link and _embedded are returned, and _embedded is added
            // whether or not the request carries _embed. The WordPress REST API returns a full
            // post object and embeds linked resources only when _embed is asked for.
            mapOf(
                "id" to p.id, "title" to mapOf("rendered" to p.title), "excerpt" to mapOf("rendered" to "<p>${p.subtitle}</p>"),
                "link" to url("course/${p.id}/"), "_embedded" to mapOf("wp:featuredmedia" to listOf(mapOf("source_url" to url(p.image)))),
            )
        },
        r("GET", "files/([A-Za-z0-9._-]+)") { call ->
            val f = File(stubsDir, "files/${call.groups[0]}")
            if (!f.isFile) throw StubError(404, "not_found", "فایل یافت نشد")
            Res(200, contentType(f.name), f.readBytes())
        },
        r("GET", "uploads/([A-Za-z0-9._-]+)") { call ->
            val u = store.uploads["uploads/${call.groups[0]}"] ?: throw StubError(404, "not_found", "فایل یافت نشد")
            Res(200, u.contentType, u.bytes)
        },
        r("GET", "") { call -> call.query["p"]?.toIntOrNull()?.let(::productPage) ?: shopPage() }, // WordPress' /?p=ID
        r("GET", "shop/?") { shopPage() },
        r("GET", "course/(\\d+)/?") { call -> productPage(call.id) },
        r("GET", "pay/(\\d+)/?") { call ->
            val o = store.orders.firstOrNull { it.id == call.id } ?: throw StubError(404, "order_not_found", "سفارش یافت نشد")
            val state = if (o.status == "completed") "پرداخت شده" else "پرداخت نشده"
            page("سفارش ${o.id}", "<p>${store.product(o.productId).title}</p><p>مبلغ: ${o.total.toLong()} ${store.currency}</p><p id=\"status\">$state</p>")
        },
    )

    private fun shopPage() = page(
        "فروشگاه",
        store.products.joinToString("", "<ul>", "</ul>") { p -> "<li><a href=\"${url("course/${p.id}/")}\">${p.title}</a> — ${p.price} ${store.currency}</li>" },
    )

    private fun productPage(id: Int) = store.product(id).let { p ->
        page(p.title, "<img src=\"${url(p.image)}\"><p>${p.subtitle}</p><p>${p.price} ${store.currency}</p>")
    }

    private fun page(title: String, body: String) = Res(
        200, "text/html; charset=UTF-8",
        "<!doctype html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(),
    )

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "mp4" -> "video/mp4"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    // ─── multipart/form-data ─────────────────────────────────────────────────

    private class Part(val fileName: String?, val contentType: String?, val bytes: ByteArray) {
        fun text() = String(bytes, Charsets.UTF_8)
    }

    /** Parts by form-data name. Bytes map 1:1 to ISO-8859-1 chars, so binary content survives. */
    private fun parseMultipart(contentType: String, body: ByteArray): Map<String, Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw StubError(400, "not_multipart", "درخواست باید multipart/form-data باشد")
        val raw = String(body, Charsets.ISO_8859_1)
        return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val type = Regex("(?i)content-type:\\s*(\\S+)").find(headers)?.groupValues?.get(1)
            name to Part(fileName, type, content.toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    companion object {
        fun defaultStubsDir(): File {
            System.getProperty("stubs.dir")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                val candidate = File(dir, "stubs")
                if (File(candidate, "seed.json").isFile) return candidate
                dir = dir.parentFile
            }
            error("stubs/seed.json not found from ${File("").absolutePath}; set -Dstubs.dir")
        }
    }
}

/** Starts the stand-in on the given port (default 8080) and prints its base URL. */
fun main(args: Array<String>) {
    val server = AudioShopStubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Audio shop stand-in server listening at ${server.baseUrl}")
    println("Point the app's site setting at it; OTP codes are printed here. Ctrl+C stops it.")
}
