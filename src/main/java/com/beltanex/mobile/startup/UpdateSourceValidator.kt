/*
 * Filters update sources down to those allowed on Android, checking each by its type. A store link
 * must use market, or https on a host approved for its store kind, and must name exactly one
 * package, equal to the application id. A direct APK link must be https on a configured internal
 * host, with a path ending in .apk. Unparseable URLs are rejected instead of thrown.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.webview.HostMatcher
import java.net.URI
import java.net.URLDecoder

object UpdateSourceValidator {
    fun validAndroidSources(
        sources: List<UpdateSource>,
        config: AppConfig,
        applicationId: String
    ): List<UpdateSource> =
        sources.filter { source ->
            when (source) {
                is UpdateSource.Market -> isValidMarket(source, applicationId)
                is UpdateSource.DirectApk -> isValidDirectApk(source, config)
            }
        }

    fun isValidMarket(source: UpdateSource.Market, applicationId: String): Boolean {
        if (source.url.isBlank()) return false
        val uri = runCatching { URI(source.url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme !in setOf("https", "market")) return false
        if (scheme == "https") {
            // The host is lowercased and a trailing dot is dropped, so an uppercase or
            // dot-terminated form of an approved host still matches.
            val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
            if (host !in source.kind.approvedHosts) return false
        }
        if (scheme == "market" && uri.schemeSpecificPart.startsWith("javascript", ignoreCase = true)) return false
        val packageNames = extractDeclaredPackages(uri).toSet()
        // Path and query candidates collapse into a set, so a link that repeats the same id
        // passes, while a link with no id or with two different ids fails.
        if (packageNames.size != 1 || packageNames.single() != applicationId) return false
        // Also rejects the link when that package is one of the two stores' own package names.
        return packageNames.single() !in setOf(MarketKind.BAZAAR.packageName, MarketKind.MYKET.packageName)
    }

    fun isValidDirectApk(source: UpdateSource.DirectApk, config: AppConfig): Boolean {
        if (source.url.isBlank()) return false
        val uri = runCatching { URI(source.url) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            HostMatcher.matches(host, config.internalHosts, config.allowSubdomains) &&
            uri.path.orEmpty().lowercase().endsWith(".apk")
    }

    private fun extractDeclaredPackages(uri: URI): List<String> {
        val candidates = mutableListOf<String>()
        uri.path.orEmpty().trim('/').split('/').let { segments ->
            segments.indexOfFirst { it.equals("app", ignoreCase = true) }.takeIf { it >= 0 && it + 1 < segments.size }?.let {
                candidates += segments[it + 1]
            }
        }
        queryParams(uri).forEach { (key, value) ->
            if (key in setOf("id", "packageName", "pname")) candidates += value
        }
        return candidates.mapNotNull { safeDecode(it)?.trim() }.filter { it.isNotBlank() && it != uri.host }
    }

    private fun safeDecode(value: String): String? =
        runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrNull()

    private fun queryParams(uri: URI): List<Pair<String, String>> =
        uri.rawQuery.orEmpty().split('&').mapNotNull { part ->
            if (part.isBlank()) return@mapNotNull null
            val key = safeDecode(part.substringBefore('=')) ?: return@mapNotNull null
            // Values stay raw here and are URL-decoded later in extractDeclaredPackages. A part
            // without = gives an empty value, which is dropped there as blank.
            val value = part.substringAfter('=', "")
            if (key.isBlank()) null else key to value
        }
}
