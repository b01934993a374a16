/*
 * Converts SupabaseAuthError to and from JSON for Moshi, which finds this class by its name and
 * its Moshi constructor because the model is marked generateAdapter = true. fromJson matches each
 * key by index against a prebuilt Options table, sends every value through one shared string
 * adapter, skips unknown keys, and builds the object after the closing brace. toJson writes all
 * five keys in a fixed order, nulls included.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SupabaseAuthErrorJsonAdapter(moshi: Moshi) : JsonAdapter<SupabaseAuthError>() {
    /**
     * The order of these names must match the when branches in fromJson: selectName returns 0 for
     * code through 4 for msg.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("code", "error", "error_description", "message", "msg")
        
    /**
     * One adapter serves all five fields because they share the type String?; the last argument
     * only names a property in Moshi's error messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    override fun toString(): String {
        // The capacity is the exact length: 21 for the prefix, 17 for the name and 1 for ')' make
        // 39.
        val sb = StringBuilder(39)
        sb.append("GeneratedJsonAdapter(").append("SupabaseAuthError").append(')')
        return sb.toString()
    }

    /**
     * A missing key leaves its field null. If a key appears twice, the later value wins.
     */
    override fun fromJson(reader: JsonReader): SupabaseAuthError {
        var code: String? = null
        var error: String? = null
        var errorDescription: String? = null
        var message: String? = null
        var msg: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> code = nullableStringAdapter.fromJson(reader)
                1 -> error = nullableStringAdapter.fromJson(reader)
                2 -> errorDescription = nullableStringAdapter.fromJson(reader)
                3 -> message = nullableStringAdapter.fromJson(reader)
                4 -> msg = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // A -1 result is a key not in options; dropping both the name and the value
                    // keeps the reader on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupabaseAuthError(code, error, errorDescription, message, msg)
    }

    override fun toJson(writer: JsonWriter, value: SupabaseAuthError?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("code")
        nullableStringAdapter.toJson(writer, value.code)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.name("error_description")
        nullableStringAdapter.toJson(writer, value.errorDescription)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("msg")
        nullableStringAdapter.toJson(writer, value.msg)
        writer.endObject()
    }
}
