/*
 * Converts SupabaseAuthResponse to and from a JSON object with Moshi's streaming reader and
 * writer. The constructor gets one delegate adapter per field type from the Moshi passed in.
 * fromJson and toJson share the options table, so JSON names map to fields by index. Reading
 * accepts missing, null and unknown keys, and writing emits all four names in a fixed order.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SupabaseAuthResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SupabaseAuthResponse>() {
    /**
     * Order matters here: selectName returns a name's position in this list, so 0 is access_token
     * and 3 is user, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token", "refresh_token",
        "expires_in", "user")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "accessToken")

    /**
     * The boxed Long type lets a JSON null read as null instead of failing.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(),
        "expiresIn")

    private val nullableSupabaseUserAdapter: JsonAdapter<SupabaseUser?> =
        moshi.adapter(SupabaseUser::class.java, emptySet(), "user")

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("SupabaseAuthResponse").append(')') }

    override fun fromJson(reader: JsonReader): SupabaseAuthResponse {
        var accessToken: String? = null
        var refreshToken: String? = null
        var expiresIn: Long? = null
        var user: SupabaseUser? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value. A key never seen leaves its variable
            // null, which the nullable constructor accepts.
            when (reader.selectName(options)) {
                0 -> accessToken = nullableStringAdapter.fromJson(reader)
                1 -> refreshToken = nullableStringAdapter.fromJson(reader)
                2 -> expiresIn = nullableLongAdapter.fromJson(reader)
                3 -> user = nullableSupabaseUserAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupabaseAuthResponse(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresIn = expiresIn,
            user = user)
    }

    override fun toJson(writer: JsonWriter, value_: SupabaseAuthResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null field values are still passed to the writer; whether they appear in the output
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value_.accessToken)
        writer.name("refresh_token")
        nullableStringAdapter.toJson(writer, value_.refreshToken)
        writer.name("expires_in")
        nullableLongAdapter.toJson(writer, value_.expiresIn)
        writer.name("user")
        nullableSupabaseUserAdapter.toJson(writer, value_.user)
        writer.endObject()
    }
}
