/*
 * Possible navigation outcomes: load in-app, open externally, block, or retry.
 */
package com.beltanex.mobile.webview

sealed interface UrlAction {
    data object LoadInternal : UrlAction
    data class OpenExternal(val url: String) : UrlAction
    data object Block : UrlAction
    data object Retry : UrlAction
}
