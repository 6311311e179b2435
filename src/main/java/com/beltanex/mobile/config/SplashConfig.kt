/*
 * Immutable splash settings; defaults leave the remote URL empty and remote use switched off.
 */
package com.beltanex.mobile.config

data class SplashConfig(
    val localAsset: String = "splash.html",
    val remoteUrl: String = "",
    val useRemoteWhenDomainIsReachable: Boolean = false,
    val minimumDisplayDurationMs: Long = 5_000L,
    val remoteLoadTimeoutMs: Int = 4_000,
)
