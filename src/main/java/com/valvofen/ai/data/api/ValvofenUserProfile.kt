package com.valvofen.ai.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only the id column is read. A missing or null key parses to null.
 */
@JsonClass(generateAdapter = true)
data class ValvofenUserProfile(
    @Json(name = "auth_user_id") val authUserId: String?
)
