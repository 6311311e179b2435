/*
 * Chooses a browser URL for a store update source.
 */
package com.beltanex.mobile.startup

import java.net.URI

object MarketStoreUrls {
    fun browserFallbackUrl(source: UpdateSource.Market, applicationId: String): String {
        val sourceUri = runCatching { URI(source.url) }.getOrNull()
        // An https source URL is used as it is; anything else, including unparsable text, falls
        // back to the store's web page for applicationId.
        if (sourceUri?.scheme.equals("https", ignoreCase = true)) return source.url

        return when (source.kind) {
            MarketKind.BAZAAR -> "https://cafebazaar.ir/app/$applicationId"
            MarketKind.MYKET -> "https://myket.ir/app/$applicationId"
        }
    }
}
