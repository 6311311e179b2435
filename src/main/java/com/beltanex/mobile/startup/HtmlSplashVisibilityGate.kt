/*
 * Records when a locally served splash page is committed and lets a suspending caller wait until
 * it has stayed visible for the configured minimum. visibleAtMs and visibleSignal are shared
 * state: markVisibleIfLocalSplash fills both, awaitMinimumVisibleDuration reads them, and reset
 * clears them before a new startup.
 */
package com.beltanex.mobile.startup

import android.os.SystemClock
import com.beltanex.mobile.config.AppConfig
import java.net.URI
import kotlinx.coroutines.CompletableDeferred

class HtmlSplashVisibilityGate(
    private val clock: MonotonicClock = MonotonicClock { SystemClock.elapsedRealtime() },
    private val startupDelay: StartupDelay = DefaultStartupDelay,
) {
    private var visibleAtMs: Long? = null
    // Completed once per reset cycle with the first visible time, so a waiter that started before
    // the mark resumes.
    private var visibleSignal = CompletableDeferred<Long>()

    fun reset() {
        visibleAtMs = null
        // A fresh deferred is needed because a completed one cannot be completed again.
        visibleSignal = CompletableDeferred()
    }

    fun markVisibleIfLocalSplash(committedUrl: String?, config: AppConfig): Boolean {
        if (!isLocalSplashUrl(committedUrl, config)) return false
        val nowMs = clock.nowMs()
        visibleAtMs = nowMs
        // A repeated mark still updates visibleAtMs, but the signal keeps its first time.
        if (!visibleSignal.isCompleted) {
            visibleSignal.complete(nowMs)
        }
        return true
    }

    suspend fun awaitMinimumVisibleDuration(config: AppConfig) {
        // Suspends until the splash is marked if it has not been marked yet.
        val startedAtMs = visibleAtMs ?: visibleSignal.await()
        // Example: minimum 1500, visible at 1000, now 1600 gives 1500 - 600 = 900 ms left.
        val remainingMs = config.splash.minimumDisplayDurationMs - (clock.nowMs() - startedAtMs)
        if (remainingMs <= 0L) return
        startupDelay.delayMs(remainingMs)
    }

    companion object {
        /**
         * Accepts a file URL under android_asset, or a URL with the base URL's scheme and host and
         * a /__native/ path. Blank or unparsable input returns false.
         */
        fun isLocalSplashUrl(url: String?, config: AppConfig): Boolean {
            if (url.isNullOrBlank()) return false
            val parsed = runCatching { URI(url) }.getOrNull() ?: return false
            if (parsed.scheme.equals("file", ignoreCase = true) &&
                parsed.path == "/android_asset/${config.splash.localAsset}"
            ) {
                return true
            }
            val shell = runCatching { URI(config.baseUrl) }.getOrNull() ?: return false
            return parsed.scheme.equals(shell.scheme, ignoreCase = true) &&
                parsed.host.equals(shell.host, ignoreCase = true) &&
                parsed.path == "/__native/${config.splash.localAsset}"
        }
    }
}
