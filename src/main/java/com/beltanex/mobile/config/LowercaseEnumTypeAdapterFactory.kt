/*
 * Gson factory that handles only enum types and returns null for others, so Gson picks another
 * adapter for them. It writes each constant as its lowercased name. On read it lowercases the
 * incoming string and looks it up, so "ACTIVE", "Active" and "active" all match the same constant.
 */
package com.beltanex.mobile.config

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LowercaseEnumTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        if (!rawType.isEnum) return null

        // Names are keyed in lowercase; if two constants differ only in case, the later one
        // overwrites the earlier.
        val constants = rawType.enumConstants
            .map { it as Enum<*> }
            .associateBy { it.name.lowercase() }

        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) {
                    out.nullValue()
                } else {
                    out.value((value as Enum<*>).name.lowercase())
                }
            }

            override fun read(reader: JsonReader): T? {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }
                // A JSON null maps to null. A string matching no constant name throws
                // JsonParseException naming the enum type and the lowercased value.
                val value = reader.nextString().lowercase()
                @Suppress("UNCHECKED_CAST")
                return constants[value] as T?
                    ?: throw JsonParseException("Unsupported ${rawType.simpleName} value: $value")
            }
        }
    }
}
