/*
 * Declares the Retrofit suspend endpoints for the app's backend: password and OTP login, app
 * version and config, push token registration, products, checkout, per-product chat and paged
 * content lists. Authenticated calls take the whole Authorization header value as a String
 * parameter, so callers must build the full header text themselves. The header is nullable only
 * for products and videos, and Retrofit skips a null header, so those two lists can also be
 * fetched without one. Bodies are the data classes in this package and the domain models.
 */
package com.evleria.dreamcode.data.remote

import com.evleria.dreamcode.domain.model.AppConfig
import com.evleria.dreamcode.domain.model.AppVersionInfo
import com.evleria.dreamcode.domain.model.Article
import com.evleria.dreamcode.domain.model.AudioTrack
import com.evleria.dreamcode.domain.model.Banner
import com.evleria.dreamcode.domain.model.Category
import com.evleria.dreamcode.domain.model.ChatResponse
import com.evleria.dreamcode.domain.model.Consultation
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.domain.model.Video

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface AudioShopApi {
    @POST("login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("send-otp")
    suspend fun sendOtp(@Body request: SendOtpRequest): MessageResponse

    /**
     * verifyOtp returns the same LoginResponse type as login, so both sign-in paths give callers
     * one result shape to handle.
     */
    @POST("verify-otp")
    suspend fun verifyOtp(@Body request: VerifyOtpRequest): LoginResponse

    @GET("app-version")
    suspend fun getAppVersion(): AppVersionInfo

    @GET("app-config")
    suspend fun getAppConfig(): AppConfig

    @POST("push-token")
    suspend fun registerPushToken(
        @Header("Authorization") token: String,
        @Body request: PushTokenRequest
    ): MessageResponse

    @GET("consultations")
    suspend fun getConsultations(@Header("Authorization") token: String): List<Consultation>

    @GET("products")
    suspend fun getAllProducts(@Header("Authorization") token: String?): List<Product>

    @GET("purchased-products")
    suspend fun getPurchasedProducts(@Header("Authorization") token: String): List<Product>

    /**
     * With the defaults, a call asks for page 1 with no category. Retrofit drops a null query
     * value, so categoryId = null sends no category parameter at all.
     */
    @GET("videos")
    suspend fun getVideos(
        @Header("Authorization") token: String?,
        @Query("page") page: Int = 1,
        @Query("category") categoryId: Int? = null
    ): List<Video>

    @GET("product/{id}/audio")
    suspend fun getProductAudio(
        @Header("Authorization") token: String,
        @Path("id") productId: Int
    ): List<AudioTrack>

    @GET("product/{id}/payment-gateways")
    suspend fun getPaymentGateways(
        @Header("Authorization") token: String,
        @Path("id") productId: Int
    ): List<PaymentGateway>

    /**
     * Preview and checkout take the same CheckoutRequest for the same product path. Reusing one
     * request object keeps the gateway and coupon behind the previewed totals identical to the
     * ones sent when the order is created.
     */
    @POST("product/{id}/checkout-preview")
    suspend fun getCheckoutPreview(
        @Header("Authorization") token: String,
        @Path("id") productId: Int,
        @Body request: CheckoutRequest
    ): CheckoutPreviewResponse

    @POST("product/{id}/checkout")
    suspend fun createCheckout(
        @Header("Authorization") token: String,
        @Path("id") productId: Int,
        @Body request: CheckoutRequest
    ): CheckoutResponse

    /**
     * after_id is always sent, as 0 unless the caller passes another id. The path id is the
     * product id, so each product has its own chat.
     */
    @GET("chat/{id}")
    suspend fun getChat(
        @Header("Authorization") token: String,
        @Path("id") productId: Int,
        @Query("after_id") afterId: Long = 0
    ): ChatResponse

    @POST("chat/{id}")
    suspend fun sendChatText(
        @Header("Authorization") token: String,
        @Path("id") productId: Int,
        @Body request: ChatTextRequest
    ): ChatStatusResponse

    @Multipart
    @POST("chat/{id}/media")
    suspend fun uploadChatMedia(
        @Header("Authorization") token: String,
        @Path("id") productId: Int,
        @Part("type") type: RequestBody,
        @Part("content") content: RequestBody,
        @Part file: MultipartBody.Part
    ): ChatStatusResponse

    @POST("chat/{id}/read")
    suspend fun markChatRead(
        @Header("Authorization") token: String,
        @Path("id") productId: Int
    ): ChatReadResponse

    /**
     * Articles, news and podcasts send no Authorization header and share the same page and
     * category query parameters.
     */
    @GET("articles")
    suspend fun getArticles(
        @Query("page") page: Int = 1,
        @Query("category") categoryId: Int? = null
    ): List<Article>

    @GET("article/{id}")
    suspend fun getArticle(@Path("id") id: Int): Article

    @GET("news")
    suspend fun getNews(
        @Query("page") page: Int = 1,
        @Query("category") categoryId: Int? = null
    ): List<News>

    @GET("podcasts")
    suspend fun getPodcasts(
        @Query("page") page: Int = 1,
        @Query("category") categoryId: Int? = null
    ): List<Podcast>

    /**
     * type has no default, so every call must supply it as a query parameter.
     */
    @GET("categories")
    suspend fun getCategories(
        @Query("type") type: String
    ): List<Category>

    @GET("banners")
    suspend fun getBanners(): List<Banner>
}
