/*
 * Picks one BackAction for a back press; the when branches are checked top-down, so an earlier
 * rule always wins over a later one.
 */
package com.beltanex.mobile.webview

import com.beltanex.mobile.config.AppConfig

internal object BackActionResolver {
    fun resolve(
        currentUrl: String?,
        canGoBack: Boolean,
        isNativeBlockingState: Boolean,
        config: AppConfig,
    ): BackAction =
        when {
            isNativeBlockingState -> BackAction.ExitImmediately
            // This runs before the canGoBack check, so a configured exit page exits even when the
            // WebView still has history.
            BackNavigationPolicy.shouldExitInsteadOfGoBack(currentUrl, config) -> BackAction.ExitImmediately
            canGoBack -> BackAction.GoBack
            else -> BackAction.DoubleBackOrExit
        }
}
