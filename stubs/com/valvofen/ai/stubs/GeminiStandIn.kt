package com.valvofen.ai.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the Gemini REST API (POST /v1beta/models/{model}:generateContent?key=...), served
 * on this machine by MockWebServer. No model can be had here: a wrong key is refused (400,
 * API_KEY_INVALID); otherwise the one candidate's text is made from the request (the model's name
 * and the last part the user sent). It records which models were asked; [failModel] makes a model
 * answer 500, so the app's fallback to its secondary model can be seen.
 */
object GeminiStandIn {
    const val KEY = "stand-in-gemini-key"

    private val asked = mutableListOf<String>()
    private val failing = mutableSetOf<String>()
    private var server: MockWebServer? = null

    /** Starts once; (re)points valvofen.gemini.url and valvofen.gemini.key at this stand-in. */
    @Synchronized
    fun start(): String {
        val url = (server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            it.start()
            server = it
        }).url("/").toString()
        System.setProperty("valvofen.gemini.url", url)
        System.setProperty("valvofen.gemini.key", KEY)
        return url
    }

    /** The models asked, in order (a refused key is not counted). */
    val askedModels: List<String> @Synchronized get() = asked.toList()

    @Synchronized fun failModel(model: String) { failing += model }

    @Synchronized fun reset() { asked.clear(); failing.clear() }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val segments = url?.pathSegments.orEmpty()
        val model = segments.getOrNull(2)?.substringBefore(':')
        if (request.method != "POST" || segments.take(2) != listOf("v1beta", "models") || segments.getOrNull(2)?.endsWith(":generateContent") != true) {
            return error(404, "NOT_FOUND", "Requested entity was not found.")
        }
        if (url?.queryParameter("key") != KEY) {
            return StandInHttp.json(400, mapOf("error" to mapOf(
                "code" to 400, "message" to "API key not valid. Please pass a valid API key.", "status" to "INVALID_ARGUMENT",
                "details" to listOf(mapOf("@type" to "type.googleapis.com/google.rpc.ErrorInfo", "reason" to "API_KEY_INVALID", "domain" to "googleapis.com"))
            )))
        }
        asked += model!!
        if (model in failing) return error(500, "INTERNAL", "An internal error has occurred.")
        val body = StandInHttp.parse(request.body.readUtf8()) as? Map<*, *>
        val prompt = (body?.get("contents") as? List<*>)?.filterIsInstance<Map<*, *>>()?.lastOrNull()
            ?.let { it["parts"] as? List<*> }?.filterIsInstance<Map<*, *>>()?.lastOrNull()?.get("text")?.toString()
            ?: return error(400, "INVALID_ARGUMENT", "* GenerateContentRequest.contents: contents is not specified")
        return StandInHttp.json(200, mapOf(
            "candidates" to listOf(mapOf(
                "content" to mapOf("parts" to listOf(mapOf("text" to "[$model] Advice for: $prompt")), "role" to "model"),
                "finishReason" to "STOP", "index" to 0
            )),
            "modelVersion" to model
        ))
    }

    private fun error(code: Int, status: String, message: String) =
        StandInHttp.json(code, mapOf("error" to mapOf("code" to code, "message" to message, "status" to status)))
}
