/*
 * Converts ThinkingConfig to and from a JSON object holding one required string, thinkingLevel.
 * Unlike the nullable adapters beside it, reading fails rather than producing a config without a
 * level. Unknown keys are skipped.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ThinkingConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ThinkingConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("thinkingLevel")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "thinkingLevel")

    /**
     * Capacity 36 equals 21 + 14 + 1, the length of GeneratedJsonAdapter(ThinkingConfig).
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ThinkingConfig").append(')') }

    override fun fromJson(reader: JsonReader): ThinkingConfig {
        var thinkingLevel: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // An explicit JSON null, as in {"thinkingLevel": null}, throws the unexpectedNull
                // error at once, naming the property.
                0 -> thinkingLevel = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("thinkingLevel",
                        "thinkingLevel", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ThinkingConfig(
            thinkingLevel = thinkingLevel ?: throw Util.missingProperty("thinkingLevel", "thinkingLevel", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ThinkingConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("thinkingLevel")
        this.stringAdapter.toJson(writer, value_.thinkingLevel)
        writer.endObject()
    }
}
