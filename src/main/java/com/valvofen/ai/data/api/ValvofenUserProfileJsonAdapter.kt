/*
 * Converts ValvofenUserProfile for Moshi, reading only auth_user_id and skipping every other key.
 * For example, {"auth_user_id":"u1","role":"x"} decodes to ValvofenUserProfile("u1"), and {}
 * decodes to a null id.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ValvofenUserProfileJsonAdapter(moshi: Moshi) : JsonAdapter<ValvofenUserProfile>() {
    /**
     * The table has a single name, so selectName returns 0 for auth_user_id and -1 for any other
     * key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("auth_user_id")
    
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "authUserId")

    override fun toString(): String {
        // 41 is the exact final length: 21 for the prefix, 19 for the name and 1 for ')'.
        val sb = StringBuilder(41)
        sb.append("GeneratedJsonAdapter(").append("ValvofenUserProfile").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): ValvofenUserProfile {
        var authUserId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If auth_user_id appears twice, the later value replaces the earlier one.
                0 -> authUserId = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Both the name and its value are skipped, so nested objects under unknown
                    // keys are passed over whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ValvofenUserProfile(authUserId)
    }

    override fun toJson(writer: JsonWriter, value: ValvofenUserProfile?) {
        // Writing needs a non-null profile; the single key is written even when its value is null.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("auth_user_id")
        nullableStringAdapter.toJson(writer, value.authUserId)
        writer.endObject()
    }
}
