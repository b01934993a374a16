/*
 * Error body from the auth endpoints; all five fields are nullable, so any subset of the keys may
 * appear without decoding failing.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseAuthError(
    val code: String?,
    val error: String?,
    @Json(name = "error_description") val errorDescription: String?,
    val message: String?,
    val msg: String?
)
