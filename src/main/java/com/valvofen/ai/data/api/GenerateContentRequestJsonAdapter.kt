/*
 * Converts GenerateContentRequest to and from JSON with Moshi, handing each of its three
 * properties to a child adapter fetched from the Moshi instance at construction. Reading walks the
 * object's keys and stores each recognised value. It also clears a bit in a mask for each optional
 * key seen, and the mask decides whether the plain constructor or the Kotlin default-argument
 * constructor builds the result. Writing emits all three keys in a fixed order.
 */
package com.valvofen.ai.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GenerateContentRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GenerateContentRequest>() {
    /**
     * selectName returns a key's position in this list, so 0, 1 and 2 select the branches below;
     * any other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contents", "generationConfig",
        "systemInstruction")

    private val listOfContentAdapter: JsonAdapter<List<Content>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Content::class.java),
            emptySet(), "contents")

    private val nullableGenerationConfigAdapter: JsonAdapter<GenerationConfig?> =
            moshi.adapter(GenerationConfig::class.java, emptySet(), "generationConfig")

    private val nullableContentAdapter: JsonAdapter<Content?> =
            moshi.adapter(Content::class.java, emptySet(), "systemInstruction")

    /**
     * The capacity of 44 is the exact text length: a 21-character prefix, the 22-character class
     * name and the closing parenthesis.
     */
    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("GenerateContentRequest").append(')') }

    @Volatile
    private var constructorRef: Constructor<GenerateContentRequest>? = null

    override fun fromJson(reader: JsonReader): GenerateContentRequest {
        var contents: List<Content>? = null
        var generationConfig: GenerationConfig? = null
        var systemInstruction: Content? = null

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
                    // A JSON null here throws at once, while a missing contents key is only
                    // reported after the loop; a repeated key overwrites the earlier value.
                    contents = listOfContentAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "contents", "contents", reader)
                }

                1 -> {
                    // The bit is cleared even when the value is JSON null, so an explicit null
                    // reaches the constructor instead of the default.
                    generationConfig = nullableGenerationConfigAdapter.fromJson(reader)
                    // Unset bits using inv operator
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    systemInstruction = nullableContentAdapter.fromJson(reader)
                    // Unset bits using inv operator
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()

        // -7 is -1 with bits 2 and 4 cleared, meaning both optional keys were present, so no
        // defaults are needed.
        if (mask0 == -7) {
            @Suppress("UNCHECKED_CAST")
            return GenerateContentRequest(contents ?: throw Util.missingProperty("contents",
                    "contents", reader), generationConfig, systemInstruction)
        } else {
            // Otherwise the synthetic constructor takes the mask and uses the default for each
            // parameter whose bit is still set; with only contents present, the mask stays -1.
            val localConstructor = constructorRef ?:
                    GenerateContentRequest::class.java.getDeclaredConstructor(List::class.java,
                            GenerationConfig::class.java, Content::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
            return localConstructor.newInstance(
                contents ?: throw Util.missingProperty("contents", "contents", reader),
                generationConfig,
                systemInstruction,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: GenerateContentRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("contents")
        listOfContentAdapter.toJson(writer, value_.contents)

        writer.name("generationConfig")
        nullableGenerationConfigAdapter.toJson(writer, value_.generationConfig)

        writer.name("systemInstruction")
        nullableContentAdapter.toJson(writer, value_.systemInstruction)

        writer.endObject()
    }
}
