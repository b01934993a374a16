/*
 * Holds the optional name read from a user's metadata JSON.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseUserMetadata(
    val name: String?
)
