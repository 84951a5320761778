/*
 * Resolves a course card for an id through tiers in a fixed order: an in-process
 * ConcurrentHashMap, then JSON saved in SharedPreferences under "card_<id>", then a plugin
 * endpoint, then the standard WordPress REST product endpoint, and finally a placeholder. Cards
 * fetched from the network are written to both caches. The placeholder has blank fields and a
 * "?p=<id>" link, and it is cached nowhere, so a later call tries the network again. The network
 * helpers run on Dispatchers.IO and turn every failure into null. getImmediate reads only the
 * memory map and never touches disk or network.
 */
package com.evleria.dreamcode.data.repository

import android.content.Context
import com.evleria.dreamcode.data.remote.RetrofitClient
import com.evleria.dreamcode.domain.model.CourseCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * ریپوزیتوری سبک برای دریافت اطلاعات کارت‌های دوره (عنوان، زیرعنوان، تصویر) از طریق
 * پلاگین وردپرس یا WP REST API استاندارد.
 * شامل کش در حافظه فرایند (RAM) و SharedPreferences.
 */
object CourseCardRepository {

    // کش درون‌حافظه (Session) برای جلوگیری از درخواست‌های تکراری
    private val memoryCache = java.util.concurrent.ConcurrentHashMap<Int, CourseCard>()

    // کلاینت اختصاصی و سبک OkHttp برای این ریپوزیتوری
    private val okHttpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /** کارت در حافظهٔ فرایند (بدون شبکه) إِنْ وُجِد */
    fun getImmediate(courseId: Int): CourseCard? = memoryCache[courseId]

    /**
     * دریافت اطلاعات کارت دوره:
     * ۱. بررسی کش RAM
     * ۲. بررسی کش SharedPreferences (برای آفلاین)
     * ۳. فراخوانی پلاگین مخصوص وردپرس
     * ۴. فراخوانی WP REST API استاندارد
     * ۵. Fallback امن
     */
    suspend fun getCourseCard(courseId: Int, context: Context?): CourseCard {
        // ۱. بررسی کش حافظه (RAM)
        memoryCache[courseId]?.let { return it }

        // ۲. بررسی کش فایل/حافظه غیر-فرار (SharedPreferences) برای حالت آفلاین
        context?.let { ctx ->
            val prefs = ctx.getSharedPreferences("CourseCardCache", Context.MODE_PRIVATE)
            // The key and the "CourseCardCache" file name must match what saveToPrefs writes.
            val jsonStr = prefs.getString("card_$courseId", null)
            if (jsonStr != null) {
                try {
                    val json = JSONObject(jsonStr)
                    // getInt and getString throw on a missing or mistyped field, so a bad stored
                    // entry falls into the catch and the lookup continues to the network.
                    val card = CourseCard(
                        id = json.getInt("id"),
                        title = json.getString("title"),
                        subtitle = json.getString("subtitle"),
                        imageUrl = json.getString("imageUrl"),
                        link = json.getString("link")
                    )
                    // Promoting the disk entry into memory lets getImmediate return it later
                    // without a Context.
                    memoryCache[courseId] = card
                    return card
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // ۳. دریافت از وب‌سایت اصلی (پلاگین وردپرس اختصاصی)
        val pluginCard = fetchFromPlugin(courseId)
        // A plugin hit skips the REST call, and filling both caches makes the next call stop at
        // the memory check.
        if (pluginCard != null) {
            memoryCache[courseId] = pluginCard
            saveToPrefs(context, courseId, pluginCard)
            return pluginCard
        }

        // ۴. دریافت از REST API استاندارد وردپرس
        val wpCard = fetchFromWpRest(courseId)
        // Reached only when the plugin returned null for any reason, including HTTP errors, parse
        // failures or a blank title.
        if (wpCard != null) {
            memoryCache[courseId] = wpCard
            saveToPrefs(context, courseId, wpCard)
            return wpCard
        }

        // ۵. حالت بازگشتی ایمن (Fallback)
        return CourseCard(
            id = courseId,
            title = "",
            subtitle = "",
            imageUrl = "",
            link = "${RetrofitClient.SITE_URL}?p=$courseId"
        )
    }

    /**
     * فراخوانی endpoint پلاگین سمت وردپرس
     */
    private suspend fun fetchFromPlugin(courseId: Int): CourseCard? = withContext(Dispatchers.IO) {
        try {
            // SITE_URL is joined without a separator; for id 42 the path ends in course-card/42.
            val url = "${RetrofitClient.SITE_URL}wp-json/audio-shop/v1/course-card/$courseId"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AudioShopApp/1.0")
                .build()

            // execute() blocks the calling thread, which is why this body runs inside
            // withContext(Dispatchers.IO).
            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return@withContext null
            }

            val body = response.body?.string() ?: return@withContext null
            val json = JSONObject(body)

            // A JSON object that carries a "code" key is treated as an error payload and rejected.
            if (json.has("code")) return@withContext null

            val title = json.optString("title", "").trim()
            // A blank title counts as a miss so the REST tier gets a chance.
            if (title.isBlank()) return@withContext null

            // The plugin's "image" key maps to imageUrl.
            CourseCard(
                id = courseId,
                title = title,
                subtitle = json.optString("subtitle", ""),
                imageUrl = json.optString("image", ""),
                link = json.optString("link", "")
            )
        } catch (e: Exception) {
            // Any exception becomes null so getCourseCard moves on to the next tier.
            e.printStackTrace()
            null
        }
    }

    /**
     * فراخوانی Standard WP REST API در صورت عدم دسترسی به پلاگین
     */
    private suspend fun fetchFromWpRest(courseId: Int): CourseCard? = withContext(Dispatchers.IO) {
        try {
            // _embed asks WordPress to inline related resources, which is where the featured image
            // is read from below.
            val restUrl = "${RetrofitClient.SITE_URL}wp-json/wp/v2/product/$courseId?_embed"
            val request = Request.Builder()
                .url(restUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AudioShopApp/1.0")
                .build()

            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                if (body != null) {
                    val json = JSONObject(body)
                    // Title and excerpt arrive as objects holding a rendered HTML string, and each
                    // is passed through HtmlUtils.cleanHtml.
                    val titleRendered = json.optJSONObject("title")?.optString("rendered") ?: ""
                    val cleanTitle = com.evleria.dreamcode.util.HtmlUtils.cleanHtml(titleRendered)

                    val link = json.optString("link", "")

                    val excerptRendered = json.optJSONObject("excerpt")?.optString("rendered") ?: ""
                    val cleanExcerpt = com.evleria.dreamcode.util.HtmlUtils.cleanHtml(excerptRendered)

                    val embedded = json.optJSONObject("_embedded")
                    val featuredMediaArray = embedded?.optJSONArray("wp:featuredmedia")
                    var imageUrl = ""
                    // Only the first featured media entry is used; when there is none, imageUrl
                    // stays empty.
                    if (featuredMediaArray != null && featuredMediaArray.length() > 0) {
                        val media = featuredMediaArray.optJSONObject(0)
                        imageUrl = media?.optString("source_url") ?: ""
                    }

                    // Unlike the plugin path, a blank title does not reject the card here; a fixed
                    // default title replaces it, so any successful response with a parseable body
                    // yields a card.
                    CourseCard(
                        id = courseId,
                        title = if (cleanTitle.isNotBlank()) cleanTitle else "دوره آموزشی",
                        subtitle = cleanExcerpt,
                        imageUrl = imageUrl,
                        link = link
                    )
                } else null
            } else {
                // The connection is released on the error path before returning null.
                response.close()
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * ذخیره در SharedPreferences به شکل JSON برای حالت آفلاین
     */
    private fun saveToPrefs(context: Context?, courseId: Int, card: CourseCard) {
        // Without a Context nothing is persisted, so the card lives only in the memory cache for
        // this process.
        if (context == null) return
        try {
            val json = JSONObject().apply {
                put("id", card.id)
                put("title", card.title)
                put("subtitle", card.subtitle)
                put("imageUrl", card.imageUrl)
                put("link", card.link)
            }
            val prefs = context.getSharedPreferences("CourseCardCache", Context.MODE_PRIVATE)
            // apply() writes asynchronously, and these field names must stay in step with the keys
            // read back in getCourseCard.
            prefs.edit().putString("card_$courseId", json.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
