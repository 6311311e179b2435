/*
 * Decides whether the current page is a configured exit-on-back page. Only https URLs whose host
 * HostMatcher accepts against the internal host list can qualify, and their normalized path must
 * equal one of the normalized configured paths. Null, blank, unparsable or host-less URLs give
 * false.
 */
package com.beltanex.mobile.webview

import com.beltanex.mobile.config.AppConfig
import java.net.URI
import java.util.Locale

internal object BackNavigationPolicy {
    fun shouldExitInsteadOfGoBack(
        currentUrl: String?,
        config: AppConfig,
    ): Boolean {
        if (currentUrl.isNullOrBlank()) return false
        val uri = runCatching { URI(currentUrl) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!HostMatcher.matches(host, config.internalHosts, config.allowSubdomains)) return false
        val path = normalizePath(uri.path.orEmpty())
        return config.behavior.exitOnBackPaths.any { path == normalizePath(it) }
    }

    /**
     * A blank path becomes "/", then whitespace and trailing slashes are stripped and the result
     * is lowercased: " /Home/ " gives "/home", while "" and "/" both give "/".
     */
    private fun normalizePath(path: String): String =
        path.ifBlank { "/" }.trim().trimEnd('/').ifBlank { "/" }.lowercase(Locale.ROOT)
}
