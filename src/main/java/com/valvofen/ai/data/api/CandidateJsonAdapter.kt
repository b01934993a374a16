/*
 * Reads and writes Candidate with Moshi, passing its single content field to a nullable Content
 * adapter and skipping any other keys while reading.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CandidateJsonAdapter(moshi: Moshi) : JsonAdapter<Candidate>() {
    /**
     * With the key precomputed, selectName returns index 0 for content and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("content")

    private val nullableContentAdapter: JsonAdapter<Content?> = moshi.adapter(
        Content::class.java, emptySet(),
        "content",
    )

    override fun fromJson(reader: JsonReader): Candidate {
        // Stays null when the key is absent, so a Candidate without content is accepted.
        var content: Content? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here gives a null content rather than an error, unlike the required
                // parts in Content.
                0 -> content = nullableContentAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Candidate(
            content = content,
        )
    }

    /**
     * A null Candidate is rejected outright; only its content may be null.
     */
    override fun toJson(writer: JsonWriter, value_: Candidate?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content")
        nullableContentAdapter.toJson(writer, value_.content)
        writer.endObject()
    }

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("Candidate").append(')')
    }
}
