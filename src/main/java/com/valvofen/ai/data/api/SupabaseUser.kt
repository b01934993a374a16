/*
 * Holds a user's id, email and metadata, with the metadata read from the JSON key user_metadata;
 * all fields are optional.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseUser(
    val id: String?,
    val email: String?,
    @Json(name = "user_metadata") val userMetadata: SupabaseUserMetadata?
)
