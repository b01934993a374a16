/*
 * Converts SupabaseUser to and from a JSON object keyed id, email and user_metadata, where the
 * last key is mapped onto the userMetadata property. fromJson reads the object in one pass. It
 * matches each key by its index in options and hands each value to a nested adapter. The metadata
 * object goes to the SupabaseUserMetadata adapter taken from the same Moshi.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SupabaseUserJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupabaseUser>() {
    /**
     * Indices 0, 1 and 2 here are the branch numbers used in fromJson, so this order must match
     * them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "email", "user_metadata")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val nullableSupabaseUserMetadataAdapter: JsonAdapter<SupabaseUserMetadata?> =
        moshi.adapter(SupabaseUserMetadata::class.java, emptySet(), "userMetadata")

    /**
     * Capacity 34 is the exact length of GeneratedJsonAdapter(SupabaseUser), which is 21 + 12 + 1
     * characters.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("SupabaseUser").append(')') }

    override fun fromJson(reader: JsonReader): SupabaseUser {
        var id: String? = null
        var email: String? = null
        var userMetadata: SupabaseUserMetadata? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, and a missing key leaves its property
            // null.
            when (reader.selectName(this.options)) {
                0 ->
                    id = this.nullableStringAdapter.fromJson(reader)
                1 ->
                    email = this.nullableStringAdapter.fromJson(reader)
                2 ->
                    userMetadata = this.nullableSupabaseUserMetadataAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys and their values are skipped, so extra fields do not break
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupabaseUser(
            id = id,
            email = email,
            userMetadata = userMetadata
        )
    }

    override fun toJson(writer: JsonWriter, value_: SupabaseUser?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.nullableStringAdapter.toJson(writer, value_.id)
        writer.name("email")
        this.nullableStringAdapter.toJson(writer, value_.email)
        writer.name("user_metadata")
        this.nullableSupabaseUserMetadataAdapter.toJson(writer, value_.userMetadata)
        writer.endObject()
    }
}
