package com.beltanex.mobile.startup

/**
 * A fun interface, so a lambda can supply the suspending millisecond wait.
 */
fun interface StartupDelay {
    suspend fun delayMs(durationMs: Long)
}
