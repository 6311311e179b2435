/*
 * Waits up to a timeout for the network and reports its readiness.
 */
package com.beltanex.mobile.startup

interface NetworkReadinessChecker {
    suspend fun awaitReady(timeoutMs: Int): NetworkReadinessResult
}
