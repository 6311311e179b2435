/*
 * Reads app-config.json from the assets as UTF-8, parses it with AppConfig.fromJson, and validates
 * it, so load returns only a config that passed every check.
 */
package com.beltanex.mobile.config

import android.content.Context
import java.io.IOException

class ConfigLoader(private val context: Context) {
    @Throws(ConfigException::class, IOException::class)
    fun load(): AppConfig {
        val content = context.assets.open("app-config.json")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }

        val config = AppConfig.fromJson(content)
        ConfigValidator.validateOrThrow(config)
        return config
    }
}
