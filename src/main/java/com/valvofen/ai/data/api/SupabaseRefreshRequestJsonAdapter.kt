/*
 * Reads and writes SupabaseRefreshRequest as a JSON object whose only known key is refresh_token,
 * mapped to refreshToken. Other keys are skipped while reading. A null or absent token makes
 * fromJson throw, so a returned object always holds a string.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseRefreshRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SupabaseRefreshRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("refresh_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "refreshToken")

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("SupabaseRefreshRequest").append(')') }

    override fun fromJson(reader: JsonReader): SupabaseRefreshRequest {
        var refreshToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    refreshToken = stringAdapter.fromJson(reader)
                    if (refreshToken == null) {
                        // Error messages take the Kotlin property name first and the JSON key
                        // second, and the two differ here.
                        throw Util.unexpectedNull("refreshToken", "refresh_token", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName and skipValue together discard the unknown key and its whole value,
                    // nested objects included, which keeps the reader in step.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This is reached for an empty object {}, because the loop never assigns refreshToken.
        if (refreshToken == null) {
            throw Util.missingProperty("refreshToken", "refresh_token", reader)
        }
        return SupabaseRefreshRequest(
            refreshToken = refreshToken)
    }

    override fun toJson(writer: JsonWriter, value_: SupabaseRefreshRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("refresh_token")
        stringAdapter.toJson(writer, value_.refreshToken)
        writer.endObject()
    }
}
