package com.beltanex.mobile.webview

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.startup.HtmlSplashVisibilityGate
import com.beltanex.mobile.startup.RuntimeRecoveryNavigationTracker.Companion.RECOVERY_TOKEN_NAME
import java.net.URI

internal object SafeInternalUrlPolicy {
    /**
     * Removes the recovery token that RuntimeRecoveryNavigationTracker adds to the fragment. A URL
     * without the token, or one that does not parse, is returned unchanged.
     */
    fun logicalPageUrl(url: String?): String? {
        if (url == null) return null
        val fragment = runCatching { URI(url) }.getOrNull()?.rawFragment ?: return url
        val parts = fragment.split('&')
        val kept = parts.filterNot { it.startsWith("$RECOVERY_TOKEN_NAME=") }
        if (kept.size == parts.size) return url
        val page = url.substringBefore('#')
        val remaining = kept.joinToString("&")
        return if (remaining.isEmpty()) page else "$page#$remaining"
    }

    fun isSafeInternalPage(url: String?, config: AppConfig): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            HostMatcher.matches(host, config.internalHosts, config.allowSubdomains) &&
            !HtmlSplashVisibilityGate.isLocalSplashUrl(url, config)
    }

    fun recoveryTarget(
        failedUrl: String?,
        lastGoodUrl: String?,
        config: AppConfig,
    ): String =
        failedUrl?.takeIf { isSafeInternalPage(it, config) }
            ?: lastGoodUrl?.takeIf { isSafeInternalPage(it, config) }
            ?: config.baseUrl

    /**
     * A commit other than the tokenized load, such as a server redirect target, still ends
     * recovery when it is a safe internal page.
     */
    fun isTrustedRecoveryCommit(url: String?, config: AppConfig): Boolean =
        isSafeInternalPage(logicalPageUrl(url), config)
}
