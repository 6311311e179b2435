/*
 * Bundles a generation number with a requested URL and the URL to load.
 */
package com.beltanex.mobile.startup

data class PendingRecoveryNavigation(
    val generation: Long,
    val requestedUrl: String,
    val loadUrl: String,
)
