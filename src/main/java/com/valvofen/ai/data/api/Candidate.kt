/*
 * Moshi-generated JSON model for one candidate; its content may be null.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Candidate(
    val content: Content?,
)
