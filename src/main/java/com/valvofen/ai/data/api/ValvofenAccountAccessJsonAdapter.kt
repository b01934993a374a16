/*
 * Converts ValvofenAccountAccess for Moshi with an index-based key match and skips unknown keys.
 * For example, {"auth_user_id":"u1","is_enabled":true,"x":1} decodes to
 * ValvofenAccountAccess("u1", true). toJson always writes both keys in the same order.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ValvofenAccountAccessJsonAdapter(moshi: Moshi) : JsonAdapter<ValvofenAccountAccess>() {
    /**
     * Index 0 is auth_user_id and index 1 is is_enabled; fromJson's when relies on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("auth_user_id", "is_enabled")
    
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "authUserId")
        
    /**
     * javaObjectType requests the boxed Boolean adapter, which matches the nullable Boolean?
     * field, not primitive boolean.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isEnabled")

    override fun toString(): String {
        // Capacity 43 is the exact final length: 21 for the prefix, 21 for the name and 1 for ')'.
        val sb = StringBuilder(43)
        sb.append("GeneratedJsonAdapter(").append("ValvofenAccountAccess").append(')')
        return sb.toString()
    }

    /**
     * A key that never appears stays null, so {} decodes to both fields null.
     */
    override fun fromJson(reader: JsonReader): ValvofenAccountAccess {
        var authUserId: String? = null
        var isEnabled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> authUserId = nullableStringAdapter.fromJson(reader)
                1 -> isEnabled = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // Skipping the unknown name and then its value keeps the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ValvofenAccountAccess(authUserId, isEnabled)
    }

    override fun toJson(writer: JsonWriter, value: ValvofenAccountAccess?) {
        // A null value cannot be written here; callers that need JSON null use the nullSafe()
        // wrapper.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("auth_user_id")
        nullableStringAdapter.toJson(writer, value.authUserId)
        writer.name("is_enabled")
        nullableBooleanAdapter.toJson(writer, value.isEnabled)
        writer.endObject()
    }
}
