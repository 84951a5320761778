package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitClient {
    /**
     * The site's address, with a trailing slash. A run or test points the app at another server
     * with the system property audioshop.site, read once when this object is first used.
     */
    val SITE_URL: String = System.getProperty("audioshop.site") ?: "https://audio-shop.example/"

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    val api: AudioShopApi = Retrofit.Builder()
        .baseUrl("${SITE_URL}wp-json/audio-shop/v1/")
        .client(OkHttpClient())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(AudioShopApi::class.java)
}
