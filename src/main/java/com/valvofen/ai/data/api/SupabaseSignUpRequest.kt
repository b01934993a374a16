/*
 * Sign-up body made of an email, a password and a string-to-string data map, all required.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseSignUpRequest(
    val email: String,
    val password: String,
    val data: Map<String, String>
)
