/*
 * Tracks a single runtime-recovery WebView load from creation, through its start, to completion.
 * begin records a pending navigation whose load URL carries a generation token in its fragment.
 * markStarted notes when that exact URL starts loading. The isActive checks then match WebView
 * callbacks against it, and completeIfAllowed applies RuntimeRecoveryNavigationPolicy and clears
 * state on success. Every check also requires the startup state to be RuntimeRecovering with the
 * pending generation.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.webview.SafeInternalUrlPolicy
import java.net.URI

internal class RuntimeRecoveryNavigationTracker {
    var pending: PendingRecoveryNavigation? = null
        private set
    /**
     * Set only by markStarted, and only to the pending load URL.
     */
    private var startedLoadUrl: String? = null

    fun begin(
        generation: Long,
        requestedUrl: String,
        startupState: StartupState,
    ): PendingRecoveryNavigation? {
        // While recovering or already pending, this returns the current pending value unchanged,
        // which can be null, so an existing navigation is never replaced.
        if (startupState is StartupState.RuntimeRecovering || pending != null) {
            return pending
        }
        return PendingRecoveryNavigation(
            generation = generation,
            requestedUrl = requestedUrl,
            loadUrl = tokenizedLoadUrl(requestedUrl, generation),
        ).also {
            pending = it
            // The new navigation counts as not started until markStarted sees its load URL.
            startedLoadUrl = null
        }
    }

    fun markStarted(startupState: StartupState, startedUrl: String?) {
        val current = pending ?: return
        val recovering = startupState as? StartupState.RuntimeRecovering ?: return
        // A load of the bare requested URL is ignored; only the tokenized URL marks a start.
        if (recovering.generation == current.generation && current.loadUrl == startedUrl) {
            startedLoadUrl = startedUrl
        }
    }

    fun invalidate() {
        pending = null
        startedLoadUrl = null
    }

    /**
     * Unlike isActiveNavigationStart, this needs markStarted to have recorded the load.
     */
    fun isActiveStartedNavigation(startupState: StartupState): Boolean {
        val current = pending ?: return false
        val recovering = startupState as? StartupState.RuntimeRecovering ?: return false
        return recovering.generation == current.generation &&
            startedLoadUrl == current.loadUrl
    }

    /**
     * Matches a callback URL against the tokenized URL without needing an earlier markStarted.
     */
    fun isActiveNavigationStart(startupState: StartupState, callbackUrl: String?): Boolean {
        val current = pending ?: return false
        val recovering = startupState as? StartupState.RuntimeRecovering ?: return false
        return recovering.generation == current.generation &&
            callbackUrl == current.loadUrl
    }

    /**
     * A failure counts only after the load started, and only for the tokenized URL or for another
     * safe internal page that is not the bare requested URL.
     */
    fun isActiveNavigationFailure(
        startupState: StartupState,
        callbackUrl: String?,
        config: AppConfig,
    ): Boolean {
        val current = pending ?: return false
        val recovering = startupState as? StartupState.RuntimeRecovering ?: return false
        return recovering.generation == current.generation &&
            startedLoadUrl == current.loadUrl &&
            (
                callbackUrl == current.loadUrl ||
                    (
                        callbackUrl != current.requestedUrl &&
                            SafeInternalUrlPolicy.isSafeInternalPage(callbackUrl, config)
                        )
                )
    }

    fun canComplete(
        startupState: StartupState,
        committedUrl: String?,
        config: AppConfig,
    ): Boolean = RuntimeRecoveryNavigationPolicy.canComplete(
        pending = pending,
        startedLoadUrl = startedLoadUrl,
        startupState = startupState,
        committedUrl = committedUrl,
        config = config,
    )

    fun completeIfAllowed(
        startupState: StartupState,
        committedUrl: String?,
        config: AppConfig,
    ): Boolean {
        // Clearing on success makes a repeated call for the same commit return false.
        if (!canComplete(startupState, committedUrl, config)) return false
        invalidate()
        return true
    }

    // Appends a generation token to the fragment so this recovery load can be told apart.
    private fun tokenizedLoadUrl(requestedUrl: String, generation: Long): String {
        val source = URI(requestedUrl)
        val recoveryToken = "$RECOVERY_TOKEN_NAME=$generation"
        val rawFragment = listOfNotNull(source.rawFragment, recoveryToken)
            .joinToString("&")
        // Built from the raw URL: URI's component constructor would decode the path and query and
        // quote '%' again, so the reload could reach another page.
        val tokenized = URI(requestedUrl.substringBefore('#') + "#" + rawFragment)
        // Non-ASCII characters come out percent-encoded.
        return tokenized.toASCIIString()
    }

    companion object {
        const val RECOVERY_TOKEN_NAME: String = "__beltanex_runtime_recovery"
    }
}
