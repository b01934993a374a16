/*
 * Declares Retrofit calls to the Gemini generateContent REST endpoint for two models. Each call
 * sends the API key as the key query parameter and a GenerateContentRequest body.
 */
package com.valvofen.ai.data.api

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit interface for Google Gemini REST API.
 */
interface GeminiApiService {

    @POST("v1beta/models/gemma-4-26b-a4b-it:generateContent")
    suspend fun generateContentGemma26b(
        @Query("key") apiKey: String,
        @Body request: GenerateContentRequest
    ): GenerateContentResponse

    @POST("v1beta/models/gemma-4-31b-it:generateContent")
    suspend fun generateContentGemma31b(
        @Query("key") apiKey: String,
        @Body request: GenerateContentRequest
    ): GenerateContentResponse
}
