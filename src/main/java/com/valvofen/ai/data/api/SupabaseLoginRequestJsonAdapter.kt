/*
 * Converts SupabaseLoginRequest to and from a two-field JSON object, and both email and password
 * must be present as non-null strings. Both fields share one String delegate obtained from the
 * Moshi passed in. fromJson collects values by selectName index and checks for missing ones after
 * the object closes. toJson writes email, then password.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupabaseLoginRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SupabaseLoginRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("SupabaseLoginRequest").append(')') }

    override fun fromJson(reader: JsonReader): SupabaseLoginRequest {
        var email: String? = null
        var password: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    email = stringAdapter.fromJson(reader)
                    // A JSON null is rejected at once with an exception naming the property and
                    // the reader path, instead of waiting for the missing-property check.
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
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run only after endObject, so they catch a key that is absent from the
        // object; for example, {"email":"a"} passes the email check and throws for password.
        if (email == null) {
            throw Util.missingProperty("email", "email", reader)
        }
        if (password == null) {
            throw Util.missingProperty("password", "password", reader)
        }
        return SupabaseLoginRequest(
            email = email,
            password = password)
    }

    override fun toJson(writer: JsonWriter, value_: SupabaseLoginRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.endObject()
    }
}
