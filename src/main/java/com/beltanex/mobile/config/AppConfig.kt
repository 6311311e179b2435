package com.beltanex.mobile.config

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import java.net.URI
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaType

/**
 * Parsed representation of `app-config.json`.
 *
 * Enum-valued fields are read in lowercase form through a [LowercaseEnumTypeAdapterFactory]
 * registered on the parser.
 */
data class AppConfig(
    val cityId: String,
    val applicationId: String,
    val appName: String,
    val versionCode: Int,
    val versionName: String,
    val baseUrl: String,
    val healthCheckUrl: String,
    val internalHosts: List<String>,
    val externalHosts: List<String>,
    val allowSubdomains: Boolean = true,
    val unlistedHttpLinksBehavior: UnlistedHttpLinksBehavior = UnlistedHttpLinksBehavior.INTERNAL,
    val webView: WebViewConfig = WebViewConfig(),
    val behavior: BehaviorConfig = BehaviorConfig(),
    val splash: SplashConfig = SplashConfig(),
    val healthCheckTimeoutMs: Int = 7000,
    // Optional explicit target for the intranet-access check; empty by default.
    val intranetAccessCheckUrl: String = "",
    val intranetAccessCheckTimeoutMs: Int = 5000,
    // Persian message shown when the server is unavailable.
    val serverUnavailableMessage: String =
        "ارتباط با سامانه برقرار نیست. ممکن است به دلایل امنیتی دسترسی به سرور موقتاً محدود شده " +
            "باشد. امکان ارائه سرویس ممکن است تا نخستین روز کاری بعد، ساعت ۹ صبح فراهم نباشد.",
    val startupNetworkReadyTimeoutMs: Int = 4000,
    val startupMaxAttempts: Int = 3,
    val startupRetryInitialDelayMs: Int = 300,
    val startupRetryMaxTotalDurationMs: Int = 12000,
    val pageLoadTimeoutMs: Int = 30_000,
    val splashTitle: String = appName,
) {
    /**
     * Resolve a (possibly relative) URL against [baseUrl]. Absolute URLs pass through unchanged.
     */
    fun resolveAgainstBase(value: String): String =
        URI(baseUrl).resolve(value).toString()

    companion object {
        // A single Gson instance is shared by every parse and is thread-safe. Registering the
        // factory here makes every enum field use lowercase names.
        private val gson = GsonBuilder()
            .registerTypeAdapterFactory(LowercaseEnumTypeAdapterFactory())
            // Built through the constructor with only the fields the file names, so an omitted
            // field takes its default; Gson alone would skip the constructor and leave it null.
            .registerTypeAdapter(AppConfig::class.java, JsonDeserializer { json, _, context ->
                val constructor = AppConfig::class.primaryConstructor!!
                val fields = json.asJsonObject
                val args = constructor.parameters.filter { fields.has(it.name) }
                    .associateWith { context.deserialize<Any?>(fields[it.name], it.type.javaType) }
                // A required field that is missing or null fails as a parse error.
                runCatching { constructor.callBy(args) }.getOrElse { throw JsonParseException(it.cause ?: it) }
            })
            .create()

        /** Parse a JSON string into an [AppConfig], wrapping any parse failure as [ConfigException]. */
        @Throws(ConfigException::class)
        fun fromJson(json: String): AppConfig {
            return try {
                // Gson returns null rather than throwing when the input is empty or only
                // whitespace, so that case is reported as a ConfigException as well.
                gson.fromJson(json, AppConfig::class.java)
                    ?: throw ConfigException("Parsed app-config.json is null")
            } catch (e: JsonParseException) {
                // JsonSyntaxException and JsonIOException both extend JsonParseException, so
                // malformed JSON and type mismatches end up here, with the original kept as the
                // cause.
                throw ConfigException("Invalid app-config.json: ${e.message}", e)
            }
        }
    }
}
