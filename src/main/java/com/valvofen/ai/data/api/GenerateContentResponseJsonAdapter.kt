/*
 * Converts GenerateContentResponse to and from JSON with Moshi, reading or writing its one
 * candidates list through a nullable list adapter and skipping unknown keys on read.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class GenerateContentResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GenerateContentResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("candidates")

    private val nullableListOfCandidateAdapter: JsonAdapter<List<Candidate>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Candidate::class.java),
            emptySet(), "candidates")

    /**
     * 45 is the exact text length: a 21-character prefix, the 23-character class name and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(45) {
            append("GeneratedJsonAdapter(").append("GenerateContentResponse").append(')') }

    override fun fromJson(reader: JsonReader): GenerateContentResponse {
        var candidates: List<Candidate>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A missing key and a JSON null both leave candidates null; no mask is kept
                    // because the constructor is called directly with this value.
                    candidates = nullableListOfCandidateAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()

        return GenerateContentResponse(candidates)
    }

        override fun toJson(writer: JsonWriter, value_: GenerateContentResponse?) {
        // Null input throws instead of writing; whether a null candidates list appears in the
        // output depends on the writer's serializeNulls setting.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("candidates")
        nullableListOfCandidateAdapter.toJson(writer, value_.candidates)

        
        writer.endObject()
    }
}
