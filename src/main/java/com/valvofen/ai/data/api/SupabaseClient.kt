/*
 * Wraps a Supabase backend's auth, REST table and storage endpoints behind suspend functions that
 * never throw, mapping each result to an outcome type, a Boolean, null or an empty list.
 * Configuration comes from system properties first and BuildConfig second. baseUrl and apiKey feed
 * two lazily built Retrofit services that differ only in their OkHttp timeouts. Auth calls send
 * the public key as both the key and the bearer, while the data and storage calls first pass
 * hasUserBearer, so they run only under a user's JWT. Error bodies and exceptions are mapped by
 * authFailure, exceptionOutcome, profileFailure and profileExceptionOutcome.
 */
package com.valvofen.ai.data.api

import android.util.Log
import com.valvofen.ai.BuildConfig
import com.squareup.moshi.Moshi
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object SupabaseClient {
    private const val TAG = "SupabaseClient"

    /**
     * Short timeouts for regular API calls; photo uploads get a longer read/write window.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Used only by uploadService, so photo uploads are the only calls with the 90-second read and
     * write window; downloads go through the regular client.
     */
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Parses auth error bodies in authFailure; it is built once and shared by every call.
     */
    private val errorAdapter = Moshi.Builder().build()
        .adapter(SupabaseAuthError::class.java)

    private fun baseUrl(): String? {
        return System.getProperty("valvofen.supabase.url", BuildConfig.SUPABASE_URL)
            .takeIf { it.isNotBlank() && it != "https://your-supabase-url.supabase.co" && !it.startsWith("MY_") }
            ?.trimEnd('/')
            ?.plus("/")
    }

    // The shipped placeholder key counts as no key, so every call reports itself not configured.
    private fun apiKey(): String = System.getProperty("valvofen.supabase.key", BuildConfig.SUPABASE_ANON_KEY)
        .takeUnless { it.startsWith("YOUR_") }.orEmpty()

    /**
     * True when both the Supabase URL and the public API key are real, non-placeholder
     * values.
     */
    fun isConfigured(): Boolean {
        // The key is checked for "MY_" only here; the call sites check only for blank after
        // apiKey() has already dropped a "YOUR_" value.
        return baseUrl() != null && apiKey().let { it.isNotBlank() && !it.startsWith("MY_") }
    }

    /**
     * Accepts only a non-empty token after "Bearer " that differs from the public key. So "Bearer
     * " alone or "Bearer <public key>" counts as anonymous, and every call that checks it gives up
     * before sending a request.
     */
    private fun hasUserBearer(authHeader: String?): Boolean {
        return !authHeader.isNullOrBlank() &&
            authHeader.startsWith("Bearer ") &&
            authHeader.removePrefix("Bearer ").isNotBlank() &&
            authHeader != "Bearer ${apiKey()}"
    }

    /**
     * Built on first access and cached for the process. If no URL is configured at that moment,
     * the service stays null even if a property is set later, and callers keep reporting not
     * configured.
     */
    val service: SupabaseApiService? by lazy {
        baseUrl()?.let { url ->
            Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
                .create(SupabaseApiService::class.java)
        }
    }

    /**
     * Same API as service but over uploadClient; it is built and cached the same way.
     */
    private val uploadService: SupabaseApiService? by lazy {
        baseUrl()?.let { url ->
            Retrofit.Builder()
                .baseUrl(url)
                .client(uploadClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
                .create(SupabaseApiService::class.java)
        }
    }

    /**
     * Creates a Supabase Auth account.
     */
    suspend fun registerUser(name: String, email: String, password: String): AuthOutcome {
        // Either missing part returns NotConfigured before any network work, so no request goes
        // out with a blank key.
        val api = service ?: return AuthOutcome.NotConfigured
        val key = apiKey().takeIf { it.isNotBlank() } ?: return AuthOutcome.NotConfigured
        return try {
            // The public key fills both the key and the Authorization slots because no user
            // session exists yet; the display name travels in the user metadata map.
            val response = api.signUp(
                key = key,
                authHeader = "Bearer $key",
                body = SupabaseSignUpRequest(
                    email = email,
                    password = password,
                    data = mapOf("name" to name)
                )
            )
            if (response.isSuccessful) {
                // A 2xx response with an empty or unparseable body is InvalidResponse rather than
                // a session.
                response.body()?.let { AuthOutcome.Session(it) } ?: AuthOutcome.InvalidResponse
            } else {
                // isRegistration makes an unrecognised 422 count as an already registered email.
                authFailure(response, isRegistration = true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Supabase signup request failed", e)
            // Any thrown exception becomes NetworkError or ServerError, so callers never see the
            // exception itself.
            exceptionOutcome(e)
        }
    }

    suspend fun loginUser(email: String, password: String): AuthOutcome {
        val api = service ?: return AuthOutcome.NotConfigured
        val key = apiKey().takeIf { it.isNotBlank() } ?: return AuthOutcome.NotConfigured
        return try {
            // Password grant. Rejections go through authFailure without the registration flag, so
            // a bare 422 here is InvalidRequest.
            val response = api.signIn(
                key = key,
                authHeader = "Bearer $key",
                grantType = "password",
                body = SupabaseLoginRequest(email, password)
            )
            if (response.isSuccessful) {
                response.body()?.let { AuthOutcome.Session(it) } ?: AuthOutcome.InvalidResponse
            } else {
                authFailure(response)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Supabase login request failed", e)
            exceptionOutcome(e)
        }
    }

    /**
     * Exchanges a refresh token for a new session (new access + refresh tokens).
     * Returns null on any failure.
     */
    suspend fun refreshSession(refreshToken: String): SupabaseAuthResponse? {
        // All guards sit inside the try, so a missing service, key or token, a thrown exception
        // and an HTTP error all give null alike. Retrofit's body() is null for non-2xx responses.
        return try {
            val api = service ?: return null
            val key = apiKey().takeIf { it.isNotBlank() } ?: return null
            if (refreshToken.isBlank()) return null
            val response = api.refreshSession(
                key = key,
                authHeader = "Bearer $key",
                grantType = "refresh_token",
                body = SupabaseRefreshRequest(refreshToken = refreshToken)
            )
            response.body()
        } catch (e: Exception) {
            Log.e(TAG, "Supabase token refresh failed", e)
            null
        }
    }

    /**
     * Upserts the caller's own valvofen_users row using their JWT, after checking that
     * their profile can be read.
     */
    suspend fun ensureProfile(userId: String, email: String, name: String, authHeader: String): ProfileSetupOutcome {
        // Missing ids or anonymous credentials are reported as NotConfigured, the same as a
        // missing URL or key.
        if (userId.isBlank() || email.isBlank() || !hasUserBearer(authHeader)) return ProfileSetupOutcome.NotConfigured
        return try {
            val api = service ?: return ProfileSetupOutcome.NotConfigured
            val key = apiKey().takeIf { it.isNotBlank() } ?: return ProfileSetupOutcome.NotConfigured

            // Only the status of this read matters. A failure here, such as a 401 or 403 mapped to
            // Unauthorized, stops the method before any write is attempted.
            val existing = api.getOwnProfile(key, authHeader, "eq.$userId")
            if (!existing.isSuccessful) return profileFailure(existing)

            val row = mapOf(
                "auth_user_id" to userId,
                "email" to email.lowercase().trim(),
                "name" to name.trim(),
                "last_seen_at" to System.currentTimeMillis()
            )
            // Merge-duplicates on auth_user_id turns a repeat call into an update of the same row
            // instead of a conflict error. return=minimal means no body is expected, so only the
            // status is checked.
            val response = api.upsertRow(
                tableName = "valvofen_users",
                key = key,
                authHeader = authHeader,
                prefer = "resolution=merge-duplicates,return=minimal",
                onConflict = "auth_user_id",
                body = row
            )
            if (response.isSuccessful) ProfileSetupOutcome.Complete else profileFailure(response)
        } catch (e: Exception) {
            Log.e(TAG, "Profile upsert failed", e)
            profileExceptionOutcome(e)
        }
    }

    /**
     * Has three results: null when the check could not run or failed, false when it ran but the
     * user is not enabled, and true otherwise.
     */
    suspend fun isOwnAccountEnabled(userId: String, authHeader: String): Boolean? {
        if (userId.isBlank() || !hasUserBearer(authHeader)) return null
        return try {
            val api = service ?: return null
            val key = apiKey().takeIf { it.isNotBlank() } ?: return null
            val response = api.getOwnAccountAccess(key, authHeader, "eq.$userId")
            if (!response.isSuccessful) return null
            // Exactly one row with isEnabled true yields true; zero rows, two or more rows, or a
            // null flag all yield false.
            response.body()?.singleOrNull()?.isEnabled == true
        } catch (e: Exception) {
            Log.w(TAG, "Account access check failed", e)
            null
        }
    }

    /**
     * Returns true only on a 2xx response; a failed guard, an HTTP error or an exception all give
     * false. The row is written under the caller's JWT with no body returned.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun insertLogSafe(tableName: String, data: Map<String, Any?>, authHeader: String? = null): Boolean {
        if (!hasUserBearer(authHeader)) {
            Log.w(TAG, "Blocked unauthenticated write to $tableName")
            return false
        }
        return try {
            val api = service ?: return false
            val key = apiKey().takeIf { it.isNotBlank() } ?: return false
            val response = api.insertRow(
                tableName = tableName,
                key = key,
                authHeader = authHeader!!,
                prefer = "return=minimal",
                body = data as Map<String, Any>
            )
            response.isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Protected insert failed for $tableName", e)
            false
        }
    }

    suspend fun updateEmergencySession(clientSessionId: Long, status: String, endTime: Long, authHeader: String? = null): Boolean {
        // Non-positive ids are rejected before any request, so a zero or negative id never reaches
        // the filter.
        if (!hasUserBearer(authHeader) || clientSessionId <= 0L) return false
        return try {
            val api = service ?: return false
            val key = apiKey().takeIf { it.isNotBlank() } ?: return false
            // Only status and end_time are patched, on the rows matching "eq.<id>"; with
            // return=minimal the result is just the HTTP success flag.
            api.updateRows(
                tableName = "valvofen_emergency_sessions",
                key = key,
                authHeader = authHeader!!,
                prefer = "return=minimal",
                filter = "eq.$clientSessionId",
                body = mapOf("status" to status, "end_time" to endTime)
            ).isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Emergency session update failed", e)
            false
        }
    }

    /**
     * Uploads a community image under the signed-in user's folder, authorised by the
     * user's JWT. Returns the authenticated storage path, or null on failure.
     */
    suspend fun uploadCommunityPhoto(bytes: ByteArray, authUserId: String, fileName: String, authHeader: String? = null): String? {
        // A file name containing "/" is refused, so the object path always has two segments: the
        // user id folder and the file name.
        if (!hasUserBearer(authHeader) || authUserId.isBlank() || fileName.contains("/")) return null
        return try {
            // Uses the upload service for its longer read and write timeouts.
            val api = uploadService ?: return null
            val key = apiKey().takeIf { it.isNotBlank() } ?: return null
            val objectPath = "$authUserId/$fileName"
            val uploaded = api.uploadStorageObject(
                bucket = "valvofen_community",
                path = objectPath,
                key = key,
                authHeader = authHeader!!,
                contentType = "image/jpeg",
                body = bytes.toRequestBody("image/jpeg".toMediaType())
            )
            // Returns a server-relative path. For user "abc" and file "p.jpg" it is
            // "/storage/v1/object/authenticated/valvofen_community/abc/p.jpg".
            if (uploaded.isSuccessful) "/storage/v1/object/authenticated/valvofen_community/$objectPath" else null
        } catch (e: Exception) {
            Log.e(TAG, "Community photo upload failed", e)
            null
        }
    }

    /**
     * Downloads a community image by the server-relative path that uploadCommunityPhoto returns,
     * authorised by the user's JWT. Returns null on failure.
     */
    suspend fun downloadCommunityPhoto(path: String, authHeader: String? = null): ByteArray? {
        if (!hasUserBearer(authHeader)) return null
        return try {
            val api = service ?: return null
            val key = apiKey().takeIf { it.isNotBlank() } ?: return null
            // Strips the leading slash from the path that uploadCommunityPhoto returns, so
            // "/storage/v1/object/authenticated/valvofen_community/abc/p.jpg" is passed as
            // "storage/v1/object/authenticated/valvofen_community/abc/p.jpg".
            val response = api.downloadStorageObject(path.removePrefix("/"), key, authHeader!!)
            // Downloads run on the regular client, so its 30-second read timeout applies to the
            // image body.
            if (response.isSuccessful) response.body()?.bytes() else null
        } catch (e: Exception) {
            Log.e(TAG, "Community photo download failed", e)
            null
        }
    }

    suspend fun fetchGlobalCommunityPosts(authHeader: String? = null): List<Map<String, Any?>> {
        if (!hasUserBearer(authHeader)) return emptyList()
        return try {
            // A null service and any failure both give an empty list, so callers cannot tell "no
            // posts" from an error. Rows come newest first.
            service?.getRows("community_posts", apiKey(), authHeader!!, "*", "timestamp.desc") ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Community post fetch failed", e)
            emptyList()
        }
    }

    suspend fun fetchCommentsForPost(postId: String, authHeader: String? = null): List<Map<String, Any?>> {
        if (!hasUserBearer(authHeader)) return emptyList()
        return try {
            // All comments are fetched oldest first and then narrowed here by comparing each row's
            // post_id, in its string form, with postId. filter keeps the server's order.
            val rows = service?.getRows("post_comments", apiKey(), authHeader!!, "*", "timestamp.asc") ?: emptyList()
            rows.filter { it["post_id"]?.toString() == postId }
        } catch (e: Exception) {
            Log.e(TAG, "Comment fetch failed", e)
            emptyList()
        }
    }

    // ====================================================================================
    // CLOUD SYNCHRONIZATION
    // ====================================================================================

    suspend fun syncUserProfileToCloud(
        userId: String,
        name: String,
        phone: String,
        safeWord: String,
        tokensMap: Map<String, String>,
        authHeader: String? = null
    ): Boolean {
        // Cloud profile sync is disabled; always reports failure.
        return false
    }

    suspend fun queryCloudUserProfileByEmail(email: String, authHeader: String? = null): Map<String, Any>? {
        // Lookup by email is disabled.
        return null
    }

    suspend fun queryValvofenUserByEmail(email: String, authHeader: String? = null): Map<String, Any>? {
        // Lookup by email is disabled.
        return null
    }

    suspend fun fetchUserProfileFromCloud(userId: String, authHeader: String? = null): Map<String, Any>? {
        // Cloud profile recovery is disabled.
        return null
    }

    suspend fun syncUserContactsToCloud(
        userId: String,
        contacts: List<Map<String, Any>>,
        authHeader: String? = null
    ): Boolean {
        return false
    }

    suspend fun fetchUserContactsFromCloud(userId: String, authHeader: String? = null): List<Map<String, Any>> {
        // Cloud contact restore is disabled.
        return emptyList()
    }

    /**
     * Picks an outcome in a fixed order: known error codes first, then "already registered" or
     * "already exists" in the combined message text, then the HTTP status. For example, a 429 with
     * code "over_email_send_rate_limit" stops at the code branch, while an unparseable 503 falls
     * through to ServerError.
     */
    private fun authFailure(response: Response<*>, isRegistration: Boolean = false): AuthOutcome {
        // A body that is missing or not valid JSON becomes null through runCatching, which leaves
        // only the message checks and the status to decide.
        val error = response.errorBody()?.string()?.let { body ->
            runCatching { errorAdapter.fromJson(body) }.getOrNull()
        }
        val errorCode = error?.code.orEmpty()
        // Joins every message field that is present, so the text checks match whichever field the
        // server filled.
        val lowerText = listOfNotNull(error?.error, error?.errorDescription, error?.message, error?.msg)
            .joinToString(" ").lowercase()
        return when {
            errorCode == "weak_password" -> AuthOutcome.WeakPassword
            errorCode == "over_email_send_rate_limit" -> AuthOutcome.TooManyRequests
            errorCode == "over_request_rate_limit" -> AuthOutcome.TooManyRequests
            errorCode == "email_address_invalid" ||
                errorCode == "validation_failed" -> AuthOutcome.InvalidRequest
            errorCode == "email_exists" ||
                errorCode == "user_already_exists" ||
                errorCode == "identity_already_exists" -> AuthOutcome.EmailAlreadyRegistered
            errorCode == "invalid_credentials" -> AuthOutcome.InvalidCredentials
            errorCode == "email_not_confirmed" -> AuthOutcome.EmailConfirmationRequired
            "already registered" in lowerText ||
                "already exists" in lowerText -> AuthOutcome.EmailAlreadyRegistered
            response.code() == 429 -> AuthOutcome.TooManyRequests
            isRegistration && response.code() == 422 -> AuthOutcome.EmailAlreadyRegistered
            response.code() in 400..499 -> AuthOutcome.InvalidRequest
            else -> AuthOutcome.ServerError
        }
    }

    /**
     * Timeouts and other I/O failures count as network errors; any other exception counts as a
     * server error.
     */
    private fun exceptionOutcome(error: Exception): AuthOutcome = when (error) {
        is SocketTimeoutException, is IOException -> AuthOutcome.NetworkError
        else -> AuthOutcome.ServerError
    }

    /**
     * 401 and 403 mean the JWT was rejected. Every other non-2xx status except 429, including 404
     * and 500, is ServerError.
     */
    private fun profileFailure(response: Response<*>): ProfileSetupOutcome = when (response.code()) {
        401, 403 -> ProfileSetupOutcome.Unauthorized
        429 -> ProfileSetupOutcome.RetryLater
        else -> ProfileSetupOutcome.ServerError
    }

    private fun profileExceptionOutcome(error: Exception): ProfileSetupOutcome = when (error) {
        is SocketTimeoutException, is IOException -> ProfileSetupOutcome.NetworkError
        else -> ProfileSetupOutcome.ServerError
    }
}
