/*
 * Decodes a body into the wire model with Gson. A null result, as from empty input, throws
 * JsonParseException.
 */
package com.beltanex.mobile.startup

import com.google.gson.Gson
import com.google.gson.JsonParseException

internal object AppParamsParser {
    private val gson = Gson()

    fun parse(body: String): AppParamsWireResponse =
        gson.fromJson(body, AppParamsWireResponse::class.java)
            ?: throw JsonParseException("empty")
}
