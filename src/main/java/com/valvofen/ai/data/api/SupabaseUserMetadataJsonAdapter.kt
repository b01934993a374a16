/*
 * Converts SupabaseUserMetadata to and from a JSON object with a single name key, which may be
 * absent or null. Reading ignores every other key. Writing throws on a null object instead of
 * emitting JSON null.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SupabaseUserMetadataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupabaseUserMetadata>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "name")

    /**
     * Capacity 42 is the exact length of the built text: 21 + 20 + 1 characters.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("SupabaseUserMetadata").append(')') }

    override fun fromJson(reader: JsonReader): SupabaseUserMetadata {
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for name and -1 for any other key, and a repeated name keeps
            // the last value.
            when (reader.selectName(this.options)) {
                0 ->
                    name = this.nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupabaseUserMetadata(
            name = name
        )
    }

    override fun toJson(writer: JsonWriter, value_: SupabaseUserMetadata?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
