/*
 * Converts SupabaseSignUpRequest to and from JSON; email, password and a data object whose values
 * are strings are all required. One String delegate serves both text fields, and a second delegate
 * built for Map<String, String> handles data. fromJson rejects an explicit null as each key is
 * read and a missing key after endObject. It checks email, then password, then data, so only the
 * first missing key is reported. toJson writes the three keys in that same order.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SupabaseSignUpRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SupabaseSignUpRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password", "data")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    /**
     * Types.newParameterizedType keeps the key and value types, so Moshi supplies a map adapter
     * that reads a JSON object of strings; a nested object or array as a value makes reading fail.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
        emptySet(), "data")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("SupabaseSignUpRequest").append(')') }

    override fun fromJson(reader: JsonReader): SupabaseSignUpRequest {
        var email: String? = null
        var password: String? = null
        var data: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    email = stringAdapter.fromJson(reader)
                    if (email == null) {
                        throw Util.unexpectedNull("email", "email", reader)
                    }
                }
                1 -> {
                    password = stringAdapter.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                }
                2 -> {
                    data = mapOfStringStringAdapter.fromJson(reader)
                    if (data == null) {
                        // The exception names the property data_ while the JSON key is data; both
                        // come from these literals.
                        throw Util.unexpectedNull("data_", "data", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (email == null) {
            throw Util.missingProperty("email", "email", reader)
        }
        if (password == null) {
            throw Util.missingProperty("password", "password", reader)
        }
        // An empty map {} passes this check; only an absent data key fails here.
        if (data == null) {
            throw Util.missingProperty("data_", "data", reader)
        }
        return SupabaseSignUpRequest(
            email = email,
            password = password,
            data = data)
    }

    override fun toJson(writer: JsonWriter, value_: SupabaseSignUpRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("data")
        mapOfStringStringAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
