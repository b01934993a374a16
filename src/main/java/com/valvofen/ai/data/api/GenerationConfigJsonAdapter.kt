/*
 * Converts GenerationConfig to and from JSON with Moshi. Reading matches keys against four names
 * and hands each value to a Float, Int or ThinkingConfig child adapter. It clears one bit of a
 * mask per key seen. The mask then picks between the plain constructor and the Kotlin
 * default-argument constructor, which is looked up reflectively once and cached. Writing emits all
 * four keys in declaration order.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GenerationConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GenerationConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("temperature", "topP",
        "topK", "thinkingConfig")

    /**
     * Shared by both Float properties.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
            emptySet(), "temperature")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "topK")

    private val nullableThinkingConfigAdapter: JsonAdapter<ThinkingConfig?> =
            moshi.adapter(ThinkingConfig::class.java, emptySet(), "thinkingConfig")

    /**
     * 38 is the exact text length: a 21-character prefix, the 16-character class name and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("GenerationConfig").append(')') }

    @Volatile
    private var constructorRef: Constructor<GenerationConfig>? = null

    override fun fromJson(reader: JsonReader): GenerationConfig {
        var temperature: Float? = null
        var topP: Float? = null
        var topK: Int? = null
        var thinkingConfig: ThinkingConfig? = null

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
                    // Bits 1, 2, 4 and 8 stand for the four keys in order; a key present with JSON
                    // null still clears its bit.
                    temperature = nullableFloatAdapter.fromJson(reader)
                    // Unset bits using inv operator
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    topP = nullableFloatAdapter.fromJson(reader)
                    // Unset bits using inv operator
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    topK = nullableIntAdapter.fromJson(reader)
                    // Unset bits using inv operator
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    thinkingConfig = nullableThinkingConfigAdapter.fromJson(reader)
                    // Unset bits using inv operator
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()

        // -16 means all four low bits were cleared, so every key was present and the plain
        // constructor needs no defaults.
        if (mask0 == -16) {
            @Suppress("UNCHECKED_CAST")
            return GenerationConfig(temperature, topP, topK, thinkingConfig)
        } else {
            // For example, {"temperature":0.5} leaves the mask at -2, so this constructor receives
            // -2 and uses the defaults for topP, topK and thinkingConfig.
            val localConstructor = constructorRef ?:
                    GenerationConfig::class.java.getDeclaredConstructor(Float::class.javaObjectType,
                            Float::class.javaObjectType, Int::class.javaObjectType, ThinkingConfig::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
            // The trailing null fills the marker parameter that sets the synthetic constructor
            // apart from the plain one.
            return localConstructor.newInstance(
                temperature,
                topP,
                topK,
                thinkingConfig,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: GenerationConfig?) {
        // Null input throws; null property values are handed to the child adapters, and the
        // writer's serializeNulls setting decides whether they appear.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("temperature")
        nullableFloatAdapter.toJson(writer, value_.temperature)

        writer.name("topP")
        nullableFloatAdapter.toJson(writer, value_.topP)

        writer.name("topK")
        nullableIntAdapter.toJson(writer, value_.topK)

        writer.name("thinkingConfig")
        nullableThinkingConfigAdapter.toJson(writer, value_.thinkingConfig)

        writer.endObject()
    }
}
