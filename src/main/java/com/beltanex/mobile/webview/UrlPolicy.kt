package com.beltanex.mobile.webview

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.config.UnlistedHttpLinksBehavior
import java.net.URI

/**
 * Decides where every navigation request may go before the WebView is
 * allowed to load it. Listed hosts are loaded inside the app or opened
 * externally, unknown schemes are blocked, and the policy comes from
 * the typed [AppConfig].
 */
object UrlPolicy {
    fun decide(url: String, config: AppConfig): UrlAction {
        // Exact string match, ignoring case only; any query or trailing slash falls through to
        // normal parsing.
        if (url.equals("beltanex://retry", ignoreCase = true)) return UrlAction.Retry
        // URLs that fail to parse, or that have no scheme, are blocked.
        val uri = runCatching { URI(url) }.getOrNull() ?: return UrlAction.Block
        val scheme = uri.scheme?.lowercase() ?: return UrlAction.Block
        // Checked before any host lookup, since URIs like tel: or mailto: have no host.
        if (scheme in externalSchemes) return UrlAction.OpenExternal(url)
        if (scheme !in setOf("http", "https")) return UrlAction.Block
        val host = uri.host ?: return UrlAction.Block
        val allowSubdomains = config.allowSubdomains
        return when {
            // External hosts are checked first, so a host listed in both sets opens externally.
            HostMatcher.matches(host, config.externalHosts, allowSubdomains) ->
                UrlAction.OpenExternal(url)

            HostMatcher.matches(host, config.internalHosts, allowSubdomains) ->
                UrlAction.LoadInternal

            else -> when (config.unlistedHttpLinksBehavior) {
                UnlistedHttpLinksBehavior.INTERNAL -> UrlAction.LoadInternal
                UnlistedHttpLinksBehavior.EXTERNAL -> UrlAction.OpenExternal(url)
                UnlistedHttpLinksBehavior.BLOCK -> UrlAction.Block
            }
        }
    }

    /** Whether [origin] is an HTTPS origin on one of the internal hosts. */
    fun isTrustedInternalOrigin(origin: String, config: AppConfig): Boolean {
        val uri = runCatching { URI(origin) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        // A null scheme compares false, so only https passes.
        val secure = uri.scheme.equals("https", ignoreCase = true)
        return secure && HostMatcher.matches(host, config.internalHosts, config.allowSubdomains)
    }

    private val externalSchemes =
        setOf("tel", "sms", "mailto", "geo", "intent", "market")
}
