/*
 * Reads and writes Content with Moshi and requires its parts list, skipping other keys while
 * reading. Reading fails both when parts is an explicit JSON null and when the key is missing.
 * Writing emits the list through a List<Part> adapter taken from the same Moshi instance.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentJsonAdapter(moshi: Moshi) : JsonAdapter<Content>() {
    private val options: JsonReader.Options = JsonReader.Options.of("parts")

    /**
     * Built from a parameterized List<Part> type, so each element is decoded by whatever Part
     * adapter Moshi resolves.
     */
    private val listOfPartAdapter: JsonAdapter<List<Part>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Part::class.java),
        emptySet(),
        "parts",
    )

    override fun fromJson(reader: JsonReader): Content {
        var parts: List<Part>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    parts = listOfPartAdapter.fromJson(reader)
                    // An explicit JSON null for parts throws at once, naming the field and the
                    // reader path.
                    if (parts == null) {
                        throw Util.unexpectedNull(
                            "parts", "parts", reader
                        )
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
        return Content(
            parts = parts ?: throw Util.missingProperty("parts", "parts", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: Content?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("parts")
        listOfPartAdapter.toJson(writer, value_.parts)
        writer.endObject()
    }

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Content").append(')')
    }
}
