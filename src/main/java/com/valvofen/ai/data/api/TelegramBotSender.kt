package com.valvofen.ai.data.api

import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Telegram Bot API calls. Each call blocks, so callers run it off the main thread. The address
 * comes from the valvofen.telegram.url setting; without it the public Bot API is used.
 */
object TelegramBotSender {
    private const val TAG = "TelegramBotSender"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun baseUrl(): String = System.getProperty("valvofen.telegram.url", "https://api.telegram.org").trimEnd('/')

    /** Sends a Markdown text message. */
    fun sendMessage(botToken: String, chatId: String, text: String): Boolean =
        post(botToken, "sendMessage", FormBody.Builder()
            .add("chat_id", chatId)
            .add("text", text)
            .add("parse_mode", "Markdown")
            .build())

    /** Sends a map pin; the accuracy (metres) is shown as the pin's radius. */
    fun sendLocationPin(botToken: String, chatId: String, lat: Double, lon: Double, accuracy: Float): Boolean =
        post(botToken, "sendLocation", FormBody.Builder()
            .add("chat_id", chatId)
            .add("latitude", lat.toString())
            .add("longitude", lon.toString())
            .add("horizontal_accuracy", accuracy.coerceIn(0f, 1500f).toString())
            .build())

    /** Uploads a photo file with a plain-text caption. */
    fun sendPhoto(botToken: String, chatId: String, file: File, caption: String): Boolean =
        post(botToken, "sendPhoto", fileBody(chatId, caption, "photo", file, "image/jpeg"))

    /** Uploads an audio file with a plain-text caption. */
    fun sendAudio(botToken: String, chatId: String, file: File, caption: String): Boolean =
        post(botToken, "sendAudio", fileBody(chatId, caption, "audio", file, "audio/mp4"))

    private fun fileBody(chatId: String, caption: String, field: String, file: File, mediaType: String): RequestBody =
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("chat_id", chatId)
            .addFormDataPart("caption", caption)
            .addFormDataPart(field, file.name, file.asRequestBody(mediaType.toMediaType()))
            .build()

    private fun post(botToken: String, method: String, body: RequestBody): Boolean {
        if (botToken.isBlank()) return false
        return try {
            val request = Request.Builder().url("${baseUrl()}/bot$botToken/$method").post(body).build()
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.e(TAG, "Telegram $method failed", e)
            false
        }
    }
}
