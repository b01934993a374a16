package com.valvofen.ai.stubs

import com.squareup.moshi.Moshi
import java.net.URLDecoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * What the stand-ins of stubs/ share: reading and writing JSON (Moshi's plain maps and lists,
 * whole numbers kept as Long), reading a form body, and a JSON answer with its status.
 */
internal object StandInHttp {
    private val anyAdapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

    fun parse(text: String): Any? = if (text.isBlank()) null else normalise(anyAdapter.fromJson(text))

    fun write(value: Any?): String = anyAdapter.toJson(value)

    fun json(code: Int, value: Any?): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(write(value))

    /** The request's parameters: query, then an url-encoded form or a JSON object body. */
    fun params(request: RecordedRequest, body: String): Map<String, Any?> {
        val query = request.requestUrl?.let { url -> url.queryParameterNames.associateWith { url.queryParameter(it) } }.orEmpty()
        val type = request.getHeader("Content-Type").orEmpty()
        val fromBody: Map<String, Any?> = when {
            type.startsWith("application/json") -> (parse(body) as? Map<*, *>).orEmpty().mapKeys { it.key.toString() }
            body.isBlank() -> emptyMap()
            else -> body.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val (name, value) = (pair.split('=', limit = 2) + "").take(2).map { URLDecoder.decode(it, "UTF-8") }
                name to value
            }
        }
        return query + fromBody
    }

    private fun normalise(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value
        is Map<*, *> -> value.entries.associate { it.key.toString() to normalise(it.value) }
        is List<*> -> value.map(::normalise)
        else -> value
    }
}
