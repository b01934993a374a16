/*
 * Converts Part to and from JSON with Moshi through a nullable String adapter, using a one-bit
 * mask to decide how to construct the result.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PartJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Part>() {
    private val options: JsonReader.Options = JsonReader.Options.of("text")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "text")

    /**
     * 26 is the exact text length: a 21-character prefix, the 4-character name and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(26) {
            append("GeneratedJsonAdapter(").append("Part").append(')') }

    @Volatile
    private var constructorRef: Constructor<Part>? = null

    override fun fromJson(reader: JsonReader): Part {
        var text: String? = null

        // bit mask tracking set properties
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // Clearing bit 1 records that the key appeared, even if its value was JSON
                    // null; a repeated key overwrites the earlier value.
                    text = nullableStringAdapter.fromJson(reader)
                    // Unset bits using inv operator
                    mask0 = mask0 and 1.inv()
                }
            }
        }
        reader.endObject()

        // -2 means text was present, so it is passed as is; otherwise the reflective constructor
        // gets mask -1 and applies the default.
        if (mask0 == -2) {
            @Suppress("UNCHECKED_CAST")
            return Part(text)
        } else {
            // Looked up once and stored in the volatile field for later reads.
            val localConstructor = constructorRef ?:
                    Part::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                text,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Part?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        // The key is always written; with a null text, the writer's serializeNulls setting decides
        // whether it appears.
        writer.name("text")
        nullableStringAdapter.toJson(writer, value_.text)

        writer.endObject()
    }
}
