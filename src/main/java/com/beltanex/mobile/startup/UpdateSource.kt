package com.beltanex.mobile.startup

/**
 * An update location, either a direct APK link or a market entry tagged with a MarketKind, both
 * exposing url.
 */
sealed interface UpdateSource {
    val url: String

    data class DirectApk(
        override val url: String,
    ) : UpdateSource

    data class Market(
        val kind: MarketKind,
        override val url: String,
    ) : UpdateSource
}
