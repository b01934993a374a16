/*
 * Answers Supabase's auth, REST and storage paths from maps held in memory behind MockWebServer.
 * handle checks the apikey, routes by the first two path segments and, for REST and storage, turns
 * the bearer token into a user id through accessTokens, which session fills on sign-up, password
 * sign-in and refresh.
 */
package com.valvofen.ai.stubs

import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

/**
 * Stand-in for the project's Supabase, served on this machine by MockWebServer.
 * Auth (/auth/v1/signup, /auth/v1/token with the password and refresh_token grants) is a plain
 * sign-in service: it keeps its users and the tokens it issued, and fails in Supabase's error shape.
 * REST (/rest/v1/{table}: GET, POST, PATCH; eq filters, select, order, limit, on_conflict with
 * Prefer: resolution=merge-duplicates) works over tables held in memory, and storage
 * (/storage/v1/object/{bucket}/{path}) keeps the uploaded bytes and serves them again under
 * /storage/v1/object/authenticated/. Every call needs the apikey; REST and storage also need the
 * bearer of a user it signed in, as SupabaseClient sends. valvofen_account_access starts empty, so
 * every account is disabled until the admin call [enableAccount] (what the project's admin does in
 * Supabase) enables one; a user reads only their own row of it and writes none.
 */
object SupabaseStandIn {
    const val KEY = "stand-in-supabase-anon-key"
    const val MIN_PASSWORD_LENGTH = 8

    private class User(val id: String, val email: String, val password: String, val name: String?)

    private val users = mutableMapOf<String, User>() // by email
    private val accessTokens = mutableMapOf<String, String>() // token -> user id
    private val refreshTokens = mutableMapOf<String, String>()
    private val tables = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()
    private val objects = mutableMapOf<String, ByteArray>() // "bucket/path" -> bytes
    private val failingTables = mutableSetOf<String>()
    private var server: MockWebServer? = null

    /** When true, each request is met by a dropped connection, as if the server could not be reached. */
    @Volatile var unreachable = false

    /** Starts once; (re)points valvofen.supabase.url and valvofen.supabase.key at this stand-in. */
    @Synchronized
    fun start(): String {
        val url = (server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (unreachable) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else handle(request)
            }
            it.start()
            server = it
        }).url("/").toString()
        System.setProperty("valvofen.supabase.url", url)
        System.setProperty("valvofen.supabase.key", KEY)
        return url
    }

    @Synchronized fun rows(table: String): List<Map<String, Any?>> = tables[table].orEmpty().map { it.toMap() }

    @Synchronized fun userIdOf(email: String): String? = users[email.trim().lowercase()]?.id

    /** The admin's call: the user's row in valvofen_account_access, with is_enabled true. */
    @Synchronized
    fun enableAccount(userId: String) {
        val table = tables.getOrPut("valvofen_account_access") { mutableListOf() }
        table.removeAll { it["auth_user_id"] == userId }
        table += mutableMapOf<String, Any?>("auth_user_id" to userId, "is_enabled" to true)
    }

    /** Uploaded objects, by "bucket/path". */
    val storedObjects: Map<String, ByteArray> @Synchronized get() = objects.toMap()

    /** While on, writes (POST, PATCH) to this table answer 500. */
    @Synchronized fun failWrites(table: String, on: Boolean = true) { if (on) failingTables += table else failingTables -= table }

    @Synchronized
    fun reset() {
        users.clear(); accessTokens.clear(); refreshTokens.clear()
        tables.clear(); objects.clear(); failingTables.clear()
        unreachable = false
    }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return StandInHttp.json(400, mapOf("message" to "Bad request"))
        if (request.getHeader("apikey") != KEY) {
            return StandInHttp.json(401, mapOf("message" to if (request.getHeader("apikey") == null) "No API key found in request" else "Invalid API key"))
        }
        val segments = url.pathSegments
        val path = segments.take(2).joinToString("/")
        return when {
            request.method == "POST" && path == "auth/v1" && segments.getOrNull(2) == "signup" -> signUp(request)
            request.method == "POST" && path == "auth/v1" && segments.getOrNull(2) == "token" -> token(request)
            path == "rest/v1" || path == "storage/v1" -> {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                val userId = accessTokens[token]
                    ?: return StandInHttp.json(401, mapOf("code" to "PGRST301", "message" to "JWT is missing or invalid", "details" to null, "hint" to null))
                if (path == "rest/v1") rest(request, segments.getOrNull(2).orEmpty(), userId) else storage(request, segments, userId)
            }
            else -> StandInHttp.json(404, mapOf("message" to "no Route matched with those values"))
        }
    }

    private fun signUp(request: RecordedRequest): MockResponse {
        val body = StandInHttp.parse(request.body.readUtf8()) as? Map<*, *> ?: emptyMap<String, Any?>()
        val email = body["email"]?.toString()?.trim()?.lowercase().orEmpty()
        val password = body["password"]?.toString().orEmpty()
        if (email.isBlank() || !email.contains('@')) return authError(400, "validation_failed", "Unable to validate email address: invalid format")
        if (users.containsKey(email)) return authError(422, "user_already_exists", "User already registered")
        if (password.length < MIN_PASSWORD_LENGTH) {
            return authError(422, "weak_password", "Password should be at least $MIN_PASSWORD_LENGTH characters.")
        }
        val name = (body["data"] as? Map<*, *>)?.get("name")?.toString()
        val user = User(UUID.randomUUID().toString(), email, password, name)
        users[email] = user
        return session(user)
    }

    private fun token(request: RecordedRequest): MockResponse {
        val body = StandInHttp.parse(request.body.readUtf8()) as? Map<*, *> ?: emptyMap<String, Any?>()
        return when (request.requestUrl?.queryParameter("grant_type")) {
            "password" -> {
                val user = users[body["email"]?.toString()?.trim()?.lowercase()]
                if (user == null || user.password != body["password"]?.toString()) {
                    authError(400, "invalid_credentials", "Invalid login credentials")
                } else session(user)
            }
            "refresh_token" -> {
                val userId = refreshTokens.remove(body["refresh_token"]?.toString())
                val user = users.values.firstOrNull { it.id == userId }
                if (user == null) authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                else session(user)
            }
            else -> authError(400, "validation_failed", "Unsupported grant type")
        }
    }

    private fun session(user: User): MockResponse {
        // Tokens are random opaque strings, not the signed JWTs Supabase issues, so nothing can
        // read the user id or expiry out of them.
        val access = "access-" + UUID.randomUUID()
        val refresh = "refresh-" + UUID.randomUUID()
        // Access tokens stay valid until reset, whereas Supabase's expire after expires_in
        // seconds.
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return StandInHttp.json(200, mapOf(
            "access_token" to access, "token_type" to "bearer", "expires_in" to 3600,
            "expires_at" to System.currentTimeMillis() / 1000 + 3600, "refresh_token" to refresh,
            "user" to mapOf(
                "id" to user.id, "aud" to "authenticated", "role" to "authenticated", "email" to user.email,
                "user_metadata" to mapOf("name" to user.name)
            )
        ))
    }

    private fun authError(code: Int, errorCode: String, message: String) =
        StandInHttp.json(code, mapOf("code" to errorCode, "message" to message))

    private fun rest(request: RecordedRequest, table: String, userId: String): MockResponse {
        val url = request.requestUrl!!
        val reserved = setOf("select", "order", "limit", "on_conflict")
        val filters = mutableMapOf<String, String>()
        for (name in url.queryParameterNames - reserved) {
            val value = url.queryParameter(name).orEmpty()
            // Only eq filters are understood; PostgREST's other operators, and parameters such as
            // offset, answer 400 here.
            if (!value.startsWith("eq.")) return StandInHttp.json(400, mapOf("code" to "PGRST100", "message" to "unsupported filter $name=$value"))
            filters[name] = value.removePrefix("eq.")
        }
        // as the access table's row-level security: a user reads only their own row, and only the admin writes
        val isAccessTable = table == "valvofen_account_access"
        if (isAccessTable && request.method != "GET") {
            return StandInHttp.json(403, mapOf("code" to "42501", "message" to "permission denied for table $table"))
        }
        val rows = tables.getOrPut(table) { mutableListOf() }
        val visible = if (isAccessTable) rows.filter { it["auth_user_id"] == userId } else rows
        val matching = visible.filter { row -> filters.all { (col, value) -> row[col]?.toString() == value } }
        if (request.method != "GET" && table in failingTables) {
            return StandInHttp.json(500, mapOf("code" to "XX000", "message" to "stand-in refuses writes to $table"))
        }
        return when (request.method) {
            "GET" -> {
                var result = matching
                // Only one column is sorted; PostgREST accepts a comma-separated list of columns,
                // which this split does not handle.
                url.queryParameter("order")?.split('.')?.let { order ->
                    val sorted = result.sortedWith { a, b -> compareValues(a[order[0]], b[order[0]]) }
                    result = if (order.getOrNull(1) == "desc") sorted.reversed() else sorted
                }
                url.queryParameter("limit")?.toIntOrNull()?.let { result = result.take(it) }
                // A plain column list only: PostgREST's renames, casts and embedded resources in
                // select are not applied.
                val columns = url.queryParameter("select")?.takeIf { it != "*" }?.split(',')?.map { it.trim() }
                StandInHttp.json(200, result.map { row -> if (columns == null) row else row.filterKeys { it in columns } })
            }
            "POST" -> {
                val body = StandInHttp.parse(request.body.readUtf8())
                val newRows = (if (body is List<*>) body else listOf(body)).filterIsInstance<Map<*, *>>()
                val keys = url.queryParameter("on_conflict")?.split(',')
                val merge = request.getHeader("Prefer").orEmpty().contains("resolution=merge-duplicates")
                for (newRow in newRows) {
                    val row = newRow.entries.associate { it.key.toString() to it.value }
                    val existing = if (merge && keys != null) rows.firstOrNull { old -> keys.all { old[it] == row[it] } } else null
                    if (existing != null) existing.putAll(row) else rows += row.toMutableMap()
                }
                // Always an empty 201: the stub ignores Prefer: return=representation, under which
                // PostgREST sends the inserted rows back.
                MockResponse().setResponseCode(201)
            }
            "PATCH" -> {
                val body = StandInHttp.parse(request.body.readUtf8()) as? Map<*, *> ?: emptyMap<String, Any?>()
                matching.forEach { row -> body.forEach { (k, v) -> row[k.toString()] = v } }
                MockResponse().setResponseCode(204)
            }
            else -> StandInHttp.json(405, mapOf("message" to "method not allowed"))
        }
    }

    private fun storage(request: RecordedRequest, segments: List<String>, userId: String): MockResponse {
        val notFound = StandInHttp.json(404, mapOf("statusCode" to "404", "error" to "not_found", "message" to "Object not found"))
        // GET /storage/v1/object/authenticated/{bucket}/{path}: any signed-in user reads a stored object
        if (request.method == "GET" && segments.getOrNull(3) == "authenticated") {
            val bytes = objects[segments.drop(4).joinToString("/")] ?: return notFound
            // Always labelled image/jpeg, whatever was uploaded, where Supabase sends the object's
            // stored content type.
            return MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(bytes))
        }
        if (request.method != "POST" || segments.getOrNull(2) != "object" || segments.size < 5) return notFound
        // pathSegments are already percent-decoded: an encoded "user%2Ffile.jpg" reads "user/file.jpg"
        val key = segments.drop(3).joinToString("/")
        // as the bucket's policy: a user writes only under a folder named by their own id
        if (key.split('/').getOrNull(1) != userId) return StandInHttp.json(403, mapOf("statusCode" to "403", "error" to "Unauthorized", "message" to "new row violates row-level security policy"))
        // Upsert requests (x-upsert: true), which Supabase allows to overwrite, are refused here
        // as duplicates too.
        if (key in objects) return StandInHttp.json(400, mapOf("statusCode" to "409", "error" to "Duplicate", "message" to "The resource already exists"))
        objects[key] = request.body.readByteArray()
        return StandInHttp.json(200, mapOf("Key" to key, "Id" to UUID.randomUUID().toString()))
    }

    private fun compareValues(a: Any?, b: Any?): Int = when {
        a == null || b == null -> (if (a == null) 1 else 0) - (if (b == null) 1 else 0)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        else -> a.toString().compareTo(b.toString())
    }
}
