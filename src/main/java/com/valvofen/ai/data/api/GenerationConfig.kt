/*
 * Four nullable settings, each defaulting to null, with a Moshi-generated JSON adapter.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenerationConfig(
    val temperature: Float? = null,
    val topP: Float? = null,
    val topK: Int? = null,
    val thinkingConfig: ThinkingConfig? = null,
)
