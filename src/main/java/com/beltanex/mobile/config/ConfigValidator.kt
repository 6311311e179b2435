/*
 * Checks a parsed AppConfig against format and range rules and collects every failure as a message
 * instead of stopping at the first one. validate runs all checks in a fixed order and returns the
 * messages in that order. validateOrThrow turns a non-empty result into one ConfigException. The
 * private helpers append to the same shared errors list. Some helpers return null or a set so that
 * later host checks can build on them.
 */
package com.beltanex.mobile.config

import com.beltanex.mobile.webview.HostMatcher
import java.net.URI

object ConfigValidator {
    /**
     * Needs at least three dot-separated segments, each a lowercase letter followed by lowercase
     * letters or digits: "com.example.app" passes, while "com.example" and "Com.example.app" fail.
     */
    private val applicationIdPattern = Regex("""^[a-z][a-z0-9]*(\.[a-z][a-z0-9]*){2,}$""")

    data class ValidationResult(val errors: List<String>) {
        val isValid: Boolean get() = errors.isEmpty()
    }

    fun validate(config: AppConfig): ValidationResult {
        val errors = mutableListOf<String>()

        if (!applicationIdPattern.matches(config.applicationId)) {
            errors += "Invalid applicationId"
        }
        if (config.cityId.isBlank()) errors += "cityId is blank"
        if (config.appName.isBlank()) errors += "appName is blank"
        if (config.splashTitle.isBlank()) errors += "splashTitle is blank"
        if (config.versionCode <= 0) errors += "versionCode must be positive"
        if (config.versionName.isBlank()) errors += "versionName is blank"

        // A null result means the error is already recorded, and the host-coverage checks below
        // then skip that URL instead of reporting it twice.
        val baseUri = httpsUri(config.baseUrl, "baseUrl", errors)
        // healthCheckUrl may be relative; it is resolved against baseUrl before the HTTPS check.
        // When either does not parse, it is checked as written.
        val healthCheckUri = httpsUri(resolved(config, config.healthCheckUrl), "healthCheckUrl", errors)
        val internalHosts = normalizedHosts(config.internalHosts, "internalHosts", errors)
        val externalHosts = normalizedHosts(config.externalHosts, "externalHosts", errors)

        // The sets are compared after normalization, so a host listed as both internal and
        // external is reported even if the two entries were written differently.
        if (internalHosts.intersect(externalHosts).isNotEmpty()) {
            errors += "Internal and external hosts conflict"
        }
        if (baseUri?.host != null && !HostMatcher.matches(baseUri.host, internalHosts, config.allowSubdomains)) {
            errors += "baseUrl host is not covered by internalHosts"
        }
        if (healthCheckUri?.host != null && !HostMatcher.matches(healthCheckUri.host, internalHosts, config.allowSubdomains)) {
            errors += "healthCheckUrl host is not covered by internalHosts"
        }
        if (config.healthCheckTimeoutMs <= 0) errors += "healthCheckTimeoutMs must be positive"
        if (config.intranetAccessCheckTimeoutMs <= 0) {
            errors += "intranetAccessCheckTimeoutMs must be positive"
        }
        // This URL is optional and may use plain HTTP. If the URI cannot be parsed, its host is
        // null and only the format error from validateIntranetUrl is reported.
        if (config.intranetAccessCheckUrl.isNotBlank()) {
            validateIntranetUrl(config.intranetAccessCheckUrl, "intranetAccessCheckUrl", errors)
            val accessCheckHost = runCatching { URI(config.intranetAccessCheckUrl).host }.getOrNull()
            if (
                accessCheckHost != null &&
                baseUri?.host != null &&
                HostMatcher.normalize(accessCheckHost) == HostMatcher.normalize(baseUri.host)
            ) {
                errors += "intranetAccessCheckUrl must be independent from baseUrl"
            }
        }
        if (config.serverUnavailableMessage.isBlank()) {
            errors += "serverUnavailableMessage is blank"
        }
        // Each value has its own range, and the pairs are also compared: a network-ready timeout
        // of 12000 is in range but fails the next check when the total duration is 10000.
        if (config.startupNetworkReadyTimeoutMs !in 1..12_000) {
            errors += "startupNetworkReadyTimeoutMs must be between 1 and 12000"
        }
        if (config.startupMaxAttempts !in 1..5) {
            errors += "startupMaxAttempts must be between 1 and 5"
        }
        if (config.startupRetryInitialDelayMs !in 0..5_000) {
            errors += "startupRetryInitialDelayMs must be between 0 and 5000"
        }
        if (config.startupRetryMaxTotalDurationMs !in 1_000..12_000) {
            errors += "startupRetryMaxTotalDurationMs must be between 1000 and 12000"
        }
        if (config.startupNetworkReadyTimeoutMs > config.startupRetryMaxTotalDurationMs) {
            errors += "startupNetworkReadyTimeoutMs must not exceed startupRetryMaxTotalDurationMs"
        }
        if (config.startupRetryInitialDelayMs >= config.startupRetryMaxTotalDurationMs) {
            errors += "startupRetryInitialDelayMs must be less than startupRetryMaxTotalDurationMs"
        }
        if (config.pageLoadTimeoutMs <= 0) errors += "pageLoadTimeoutMs must be positive"
        // An empty list passes; any single bad entry, such as "/home?tab=1", adds one error for
        // the whole list.
        if (config.behavior.exitOnBackPaths.any { !isValidExactPath(it) }) {
            errors += "behavior.exitOnBackPaths must contain absolute paths without query or fragment"
        }
        if (config.splash.localAsset != "splash.html") {
            errors += "Local splash must be splash.html"
        }
        if (config.splash.minimumDisplayDurationMs < 0) {
            errors += "Splash duration cannot be negative"
        }
        if (config.splash.remoteLoadTimeoutMs <= 0) {
            errors += "Remote splash timeout must be positive"
        }
        // A blank remote splash URL is allowed; otherwise, like healthCheckUrl, it is resolved
        // against baseUrl and must end up as an absolute HTTPS URL.
        validateOptionalUrl(config, config.splash.remoteUrl, "splash.remoteUrl", errors)

        return ValidationResult(errors)
    }

    @Throws(ConfigException::class)
    fun validateOrThrow(config: AppConfig) {
        val result = validate(config)
        // Example message: "Config validation failed:" followed by lines such as " - cityId is
        // blank".
        if (!result.isValid) {
            throw ConfigException(
                "Config validation failed:\n" + result.errors.joinToString("\n") { " - $it" }
            )
        }
    }

    /**
     * The URI constructor throws on bad syntax, and that becomes null here. A relative value has a
     * null scheme and fails the equals check, and an authority the parser cannot read as a server
     * name leaves the host null.
     */
    private fun httpsUri(value: String, field: String, errors: MutableList<String>): URI? {
        val uri = runCatching { URI(value) }.getOrNull()
        if (uri == null || !uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            errors += "$field must be an absolute HTTPS URL"
            return null
        }
        return uri
    }

    /**
     * An empty list is reported but still yields an empty set, so the remaining checks run. Every
     * entry must be non-blank, contain only lowercase letters, digits, dots and hyphens, not start
     * with a dot and not contain "..". Duplicates are counted after normalization.
     */
    private fun normalizedHosts(
        values: List<String>,
        field: String,
        errors: MutableList<String>
    ): Set<String> {
        if (values.isEmpty()) errors += "$field cannot be empty"
        val normalized = values.map(HostMatcher::normalize)
        if (normalized.any { it.isBlank() || !it.matches(Regex("^[a-z0-9.-]+$")) || it.startsWith('.') || ".." in it }) {
            errors += "$field contains an invalid host"
        }
        if (normalized.toSet().size != normalized.size) {
            errors += "$field contains duplicates"
        }
        return normalized.toSet()
    }

    private fun validateOptionalUrl(
        config: AppConfig,
        value: String,
        field: String,
        errors: MutableList<String>
    ) {
        if (value.isBlank()) return
        httpsUri(resolved(config, value), field, errors)
    }

    /**
     * If resolveAgainstBase throws, the value is kept as written, and httpsUri then rejects it
     * unless it is already absolute HTTPS.
     */
    private fun resolved(config: AppConfig, value: String): String =
        runCatching { config.resolveAgainstBase(value) }.getOrDefault(value)

    /**
     * The scheme is lowercased before the set lookup, so "HTTP" is accepted; a null scheme is
     * never in the set.
     */
    private fun validateIntranetUrl(value: String, field: String, errors: MutableList<String>) {
        val uri = runCatching { URI(value) }.getOrNull()
        val isValid =
            uri != null &&
                (uri.scheme?.lowercase() in setOf("http", "https")) &&
                !uri.host.isNullOrBlank()
        if (!isValid) errors += "$field must be an absolute HTTP or HTTPS URL"
    }

    private fun isValidExactPath(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        return !uri.isAbsolute &&
            uri.rawAuthority == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.path.startsWith("/") &&
            uri.path.isNotBlank()
    }
}
