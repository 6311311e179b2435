/*
 * Immutable WebView feature flags plus a user-agent suffix; by default JavaScript, cookies, Safe
 * Browsing and file chooser are on, others off.
 */
package com.beltanex.mobile.config

data class WebViewConfig(
    val javaScriptEnabled: Boolean = true,
    val cookiesEnabled: Boolean = true,
    val thirdPartyCookiesEnabled: Boolean = false,
    val safeBrowsingEnabled: Boolean = true,
    val userAgentSuffix: String = "",
    val geolocationEnabled: Boolean = false,
    val fileChooserEnabled: Boolean = true,
    val cameraCaptureEnabled: Boolean = false,
    val multipleWindowsEnabled: Boolean = false,
)
