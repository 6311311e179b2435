package com.beltanex.mobile.webview

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.startup.HtmlSplashVisibilityGate

/**
 * Answers true once, for the first committed page after [markPending] that is not the local
 * splash.
 */
internal class NativeSplashHistoryCleaner {
    private var pending = false

    fun markPending() {
        pending = true
    }

    fun shouldClearForCommittedUrl(url: String?, config: AppConfig): Boolean {
        if (!pending || HtmlSplashVisibilityGate.isLocalSplashUrl(url, config)) return false
        pending = false
        return true
    }
}
