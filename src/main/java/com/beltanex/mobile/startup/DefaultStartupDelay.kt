/*
 * Provides the default StartupDelay, suspending through the coroutine delay function.
 */
package com.beltanex.mobile.startup

import kotlinx.coroutines.delay

internal object DefaultStartupDelay : StartupDelay {
    override suspend fun delayMs(durationMs: Long) = delay(durationMs)
}
