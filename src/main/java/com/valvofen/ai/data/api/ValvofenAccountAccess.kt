/*
 * Access row for one auth user; either key may be absent, which leaves that field null.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ValvofenAccountAccess(
    @Json(name = "auth_user_id") val authUserId: String?,
    @Json(name = "is_enabled") val isEnabled: Boolean?
)
