package com.valvofen.ai.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Gemini REST client. The address comes from the valvofen.gemini.url setting, so a test or a local
 * start can point it at another server; without it the public endpoint is used.
 */
object RetrofitClient {
    private val baseUrl: String
        get() = System.getProperty("valvofen.gemini.url", "https://generativelanguage.googleapis.com/").trimEnd('/') + "/"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val service: GeminiApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(GeminiApiService::class.java)
    }
}
