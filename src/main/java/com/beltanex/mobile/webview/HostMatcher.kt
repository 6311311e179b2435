/*
 * Compares hosts after trimming, lowercasing with the root locale and dropping trailing dots, so "
 * Example.IR. " equals "example.ir". Subdomain matching needs the dot boundary, so "badexample.ir"
 * does not match "example.ir".
 */
package com.beltanex.mobile.webview

import java.util.Locale

internal object HostMatcher {
    fun normalize(host: String): String =
        host.trim().lowercase(Locale.ROOT).trimEnd('.')

    /**
     * With [allowSubdomains], "a.example.ir" matches a listed "example.ir"; a blank host never
     * matches.
     */
    fun matches(
        host: String,
        hosts: Collection<String>,
        allowSubdomains: Boolean,
    ): Boolean {
        val candidate = normalize(host)
        if (candidate.isBlank()) return false
        return hosts.map(::normalize).any { listed ->
            candidate == listed || allowSubdomains && candidate.endsWith(".$listed")
        }
    }
}
