/*
 * Carries the access and refresh tokens, expiry and user; every field is nullable, so absent keys
 * become null.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseAuthResponse(
    @Json(name = "access_token") val accessToken: String?,
    @Json(name = "refresh_token") val refreshToken: String?,
    @Json(name = "expires_in") val expiresIn: Long?,
    val user: SupabaseUser?
)
