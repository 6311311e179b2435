package com.beltanex.mobile.startup

import kotlinx.coroutines.delay

/**
 * Suspends the coroutine without blocking a thread; cancellation ends the wait early.
 */
internal object DefaultStartupDelay : StartupDelay {
    override suspend fun delayMs(ms: Long) {
        delay(ms)
    }
}
