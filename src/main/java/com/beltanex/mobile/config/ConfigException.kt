/*
 * Carries a message and optional cause; validateOrThrow raises it when validation fails.
 */
package com.beltanex.mobile.config

class ConfigException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
