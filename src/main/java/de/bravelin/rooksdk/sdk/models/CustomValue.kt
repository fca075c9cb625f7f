/*
 * Wraps a single JSON primitive as a string, boolean or number value, with Gson adapters for both
 * directions. The deserializer picks the subclass from the primitive's kind, and the serializer
 * turns each subclass back into a matching JsonPrimitive. Gson uses these adapters only once they
 * are registered for CustomValue.
 */
package de.bravelin.rooksdk.sdk.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

sealed class CustomValue {

    abstract val value: Any

    // This class is used to deserialize the JSON into the proper CustomValue type
    class CustomValueDeserializer : JsonDeserializer<CustomValue> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): CustomValue {
            // Objects, arrays and JsonNull are not JsonPrimitive, so they fall through to the
            // exception below.
            if (json is JsonPrimitive) {
                return when {
                    // Kinds come from the JSON token, so a quoted "true" or "5" stays a
                    // StringValue.
                    json.isString -> StringValue(json.asString)
                    json.isBoolean -> BooleanValue(json.asBoolean)
                    json.isNumber -> NumberValue(json.asNumber)
                    else -> throw JsonParseException("Unknown primitive type")
                }
            }
            throw JsonParseException("Expected a primitive JSON value")
        }
    }

    // This class is used to serialize the CustomValue back to JSON
    class CustomValueSerializer : JsonSerializer<CustomValue> {
        override fun serialize(
            src: CustomValue,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            // This when is exhaustive over the sealed subclasses, so a new subclass will not
            // compile until it gets a branch here.
            return when (src) {
                is StringValue -> JsonPrimitive(src.value)
                is BooleanValue -> JsonPrimitive(src.value)
                is NumberValue -> JsonPrimitive(src.value)
            }
        }
    }

    data class StringValue(override val value: String) : CustomValue()
    data class BooleanValue(override val value: Boolean) : CustomValue()
    data class NumberValue(override val value: Number) : CustomValue()
}
