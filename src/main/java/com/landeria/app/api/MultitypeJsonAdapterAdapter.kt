/*
 * A Moshi adapter that reads a JSON object and builds a Multitype from its "field" entry, which
 * may be a string or a number.
 */
package com.landeria.app.api

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class MultitypeJsonAdapterAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Multitype {
        val jsonValue = reader.readJsonValue() as Map<String, Any?>
        val field = jsonValue["field"]

        return when (field) {
            is String -> Multitype(field)
            is Double -> Multitype(field.toInt())
            else -> throw JsonDataException("Expected a field of type Int or String")
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: Multitype?) {
        TODO("not implemented")
    }
}
