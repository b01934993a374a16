package com.valvofen.ai.data.api

import com.squareup.moshi.JsonClass

// ── Response model ────────────────────────────────────────────────────────────

/**
 * Response body from the generateContent endpoint.
 */
@JsonClass(generateAdapter = true)
data class GenerateContentResponse(
    val candidates: List<Candidate>?,
)
