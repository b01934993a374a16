/*
 * Wraps one non-null refresh token, serialized under the JSON key refresh_token.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseRefreshRequest(
    @Json(name = "refresh_token") val refreshToken: String
)
