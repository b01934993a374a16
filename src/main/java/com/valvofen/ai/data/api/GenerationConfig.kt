package com.valvofen.ai.data.api

import com.squareup.moshi.JsonClass

/**
 * Every property defaults to null, so an empty object yields a config with nothing set.
 */
@JsonClass(generateAdapter = true)
data class GenerationConfig(
    val temperature: Float? = null,
    val topP: Float? = null,     // nullable -> JsonAdapter<Float?>
    val topK: Int? = null,       // nullable -> JsonAdapter<Int?>
    val thinkingConfig: ThinkingConfig? = null,
)
