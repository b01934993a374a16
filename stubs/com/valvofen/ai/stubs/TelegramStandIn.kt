/*
 * Imitates the Telegram Bot API on MockWebServer: start points valvofen.telegram.url at it,
 * registerBot admits tokens, and handle records each send per chat for received to return.
 */
package com.valvofen.ai.stubs

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the Telegram Bot API, served on this machine by MockWebServer:
 * /bot<token>/sendMessage, sendLocation, sendPhoto and sendAudio (form, JSON or multipart bodies).
 * It records what each chat received and answers as the API does ({"ok":true,"result":{...}});
 * a token no test registered ([registerBot]) is refused with 401 Unauthorized.
 */
object TelegramStandIn {
    /** One thing a chat received: kind is message, location, photo or audio. */
    data class Sent(
        val token: String,
        val kind: String,
        val text: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val accuracy: Double? = null,
        val fileName: String? = null,
        val fileSize: Long? = null
    )

    private val bots = mutableSetOf<String>()
    private val chats = mutableMapOf<String, MutableList<Sent>>()
    private var nextMessageId = 1
    private var server: MockWebServer? = null

    /** Starts once; (re)points valvofen.telegram.url at this stand-in. */
    @Synchronized
    fun start(): String {
        val url = (server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            it.start()
            server = it
        }).url("/").toString()
        System.setProperty("valvofen.telegram.url", url)
        return url
    }

    @Synchronized fun registerBot(token: String) { bots += token }

    /** What the chat received, oldest first. */
    @Synchronized fun received(chatId: String): List<Sent> = chats[chatId].orEmpty().toList()

    @Synchronized fun reset() { bots.clear(); chats.clear() }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        val token = segments.firstOrNull()?.takeIf { it.startsWith("bot") }?.removePrefix("bot")
        if (token == null || token !in bots) return refuse(401, "Unauthorized")
        val method = segments.getOrNull(1)
        val files = mutableMapOf<String, Pair<String?, Long>>()
        val params = mutableMapOf<String, Any?>()
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        if (boundary != null) {
            MultipartReader(request.body, boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    if (fileName != null) files[name] = fileName to part.body.readByteArray().size.toLong()
                    else params[name] = part.body.readUtf8()
                }
            }
        } else {
            params += StandInHttp.params(request, request.body.readUtf8())
        }
        // Any non-blank chat_id is accepted, whereas Telegram answers 400 "chat not found" for a
        // chat the bot cannot reach.
        val chatId = params["chat_id"]?.toString()?.takeIf { it.isNotBlank() } ?: return refuse(400, "Bad Request: chat_id is empty")
        fun number(name: String) = params[name]?.toString()?.toDoubleOrNull()
        val sent = when (method) {
            "sendMessage" -> Sent(token, "message", text = params["text"]?.toString()
                ?.takeIf { it.isNotEmpty() } ?: return refuse(400, "Bad Request: message text is empty"))
            "sendLocation" -> Sent(token, "location", latitude = number("latitude") ?: return refuse(400, "Bad Request: latitude is empty"),
                longitude = number("longitude") ?: return refuse(400, "Bad Request: longitude is empty"), accuracy = number("horizontal_accuracy"))
            "sendPhoto", "sendAudio" -> {
                val field = if (method == "sendPhoto") "photo" else "audio"
                // Only an uploaded multipart file counts here, unlike Telegram, which also accepts
                // a file_id or HTTP URL string in this field.
                val file = files[field] ?: return refuse(400, "Bad Request: there is no $field in the request")
                Sent(token, field, text = params["caption"]?.toString(), fileName = file.first, fileSize = file.second)
            }
            else -> return refuse(404, "Not Found")
        }
        chats.getOrPut(chatId) { mutableListOf() } += sent
        val result = mutableMapOf<String, Any?>(
            "message_id" to nextMessageId++,
            "date" to System.currentTimeMillis() / 1000,
            "chat" to mapOf("id" to (chatId.toLongOrNull() ?: chatId), "type" to "private")
        )
        when (sent.kind) {
            "message" -> result["text"] = sent.text
            "location" -> result["location"] = mapOf("latitude" to sent.latitude, "longitude" to sent.longitude, "horizontal_accuracy" to sent.accuracy)
            else -> {
                val file = mapOf("file_id" to "file-${result["message_id"]}", "file_size" to sent.fileSize)
                result[sent.kind] = if (sent.kind == "photo") listOf(file) else file // a photo comes back as its sizes
                sent.text?.let { result["caption"] = it }
            }
        }
        return StandInHttp.json(200, mapOf("ok" to true, "result" to result))
    }

    private fun refuse(code: Int, description: String) =
        StandInHttp.json(code, mapOf("ok" to false, "error_code" to code, "description" to description))
}
