/*
 * Retrofit interface for a Supabase project: PostgREST table reads and writes under rest/v1,
 * sign-up, sign-in and refresh under auth/v1, and object upload and download under storage.
 * Callers build and pass the apikey and Authorization header values on every call; none are added
 * here. Methods that return Response give the caller the status code and error body without
 * throwing on HTTP errors. getRows returns the decoded body directly, so Retrofit throws on a
 * non-2xx status.
 */
package com.valvofen.ai.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface SupabaseApiService {

    /**
     * By default this selects every column and sorts newest first on a timestamp column; each row
     * decodes as a generic map, so column types are whatever the JSON converter produces.
     */
    @GET("rest/v1/{table}")
    suspend fun getRows(
        @Path("table") table: String,
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Query("select") select: String = "*",
        @Query("order") order: String = "timestamp.desc"
    ): List<Map<String, Any?>>

    @POST("rest/v1/{table}")
    suspend fun insertRow(
        @Path("table") tableName: String,
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Header("Prefer") prefer: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<okhttp3.ResponseBody>

    /**
     * The request is the same as insertRow plus on_conflict, which names the conflict column.
     * PostgREST merges only when Prefer also asks for it, for example resolution=merge-duplicates.
     */
    @POST("rest/v1/{table}")
    suspend fun upsertRow(
        @Path("table") tableName: String,
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Header("Prefer") prefer: String,
        @Query("on_conflict") onConflict: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<okhttp3.ResponseBody>

    /**
     * The filter is sent verbatim as a PostgREST filter on client_session_id, so it carries its
     * operator, for example "eq.abc". Every row that matches is patched.
     */
    @PATCH("rest/v1/{table}")
    suspend fun updateRows(
        @Path("table") tableName: String,
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Header("Prefer") prefer: String,
        @Query("client_session_id") filter: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<okhttp3.ResponseBody>

    /**
     * authUserId is a PostgREST filter value such as "eq.<id>". Because limit is 1 the list holds
     * at most one row, and it is empty when no row matches.
     */
    @GET("rest/v1/valvofen_account_access")
    suspend fun getOwnAccountAccess(
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Query("auth_user_id") authUserId: String,
        @Query("select") select: String = "auth_user_id,is_enabled",
        @Query("limit") limit: Int = 1
    ): Response<List<ValvofenAccountAccess>>

    /**
     * Only auth_user_id is selected, so the result shows whether a matching row exists and nothing
     * more.
     */
    @GET("rest/v1/valvofen_users")
    suspend fun getOwnProfile(
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Query("auth_user_id") authUserId: String,
        @Query("select") select: String = "auth_user_id",
        @Query("limit") limit: Int = 1
    ): Response<List<ValvofenUserProfile>>

    @POST("auth/v1/signup")
    suspend fun signUp(
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Body body: SupabaseSignUpRequest
    ): Response<SupabaseAuthResponse>

    /**
     * This uses the same endpoint as refreshSession; grant_type chooses the flow, with "password"
     * expected here.
     */
    @POST("auth/v1/token")
    suspend fun signIn(
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Query("grant_type") grantType: String,
        @Body body: SupabaseLoginRequest
    ): Response<SupabaseAuthResponse>

    /**
     * grant_type is expected to be "refresh_token", so the body carries the refresh token in place
     * of credentials.
     */
    @POST("auth/v1/token")
    suspend fun refreshSession(
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Query("grant_type") grantType: String,
        @Body body: SupabaseRefreshRequest
    ): Response<SupabaseAuthResponse>

    @POST("storage/v1/object/{bucket}/{path}")
    suspend fun uploadStorageObject(
        @Path("bucket") bucket: String,
        @Path("path") path: String,
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String,
        @Header("Content-Type") contentType: String = "image/jpeg",
        @Body body: okhttp3.RequestBody
    ): Response<okhttp3.ResponseBody>

    /**
     * Reads a stored object by a path relative to the base URL, such as the one
     * uploadCommunityPhoto returns without its leading slash.
     */
    @GET
    suspend fun downloadStorageObject(
        @Url path: String,
        @Header("apikey") key: String,
        @Header("Authorization") authHeader: String
    ): Response<okhttp3.ResponseBody>
}
