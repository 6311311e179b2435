/*
 * Decides whether a pending runtime-recovery navigation may count as finished, using the startup
 * state, the load URL seen starting, and the URL the WebView committed.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.webview.SafeInternalUrlPolicy

internal object RuntimeRecoveryNavigationPolicy {
    fun canComplete(
        pending: PendingRecoveryNavigation?,
        startedLoadUrl: String?,
        startupState: StartupState,
        committedUrl: String?,
        config: AppConfig,
    ): Boolean {
        val recovering = startupState as? StartupState.RuntimeRecovering ?: return false
        // Requires a matching generation and requested URL, a started tokenized load, and a safe
        // requested page. The commit must be either the tokenized URL or a trusted recovery commit
        // other than the bare requested URL.
        return pending != null &&
            recovering.generation == pending.generation &&
            recovering.requestedUrl == pending.requestedUrl &&
            startedLoadUrl == pending.loadUrl &&
            SafeInternalUrlPolicy.isSafeInternalPage(pending.requestedUrl, config) &&
            (
                committedUrl == pending.loadUrl ||
                    (
                        committedUrl != pending.requestedUrl &&
                            SafeInternalUrlPolicy.isTrustedRecoveryCommit(committedUrl, config)
                        )
                )
    }
}
