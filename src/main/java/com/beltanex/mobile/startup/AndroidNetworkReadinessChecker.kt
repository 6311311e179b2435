/*
 * Reports whether the device has an internet-capable network that the system has validated,
 * waiting up to a time limit for one to appear. awaitReady first takes a snapshot through
 * currentStatus and returns at once if it is already Ready. Otherwise it registers a network
 * callback and suspends until a validated network appears or the timeout fires, then falls back to
 * a fresh snapshot. The snapshot and the callback map capabilities through the same
 * toReadinessResult rule.
 */
package com.beltanex.mobile.startup

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class AndroidNetworkReadinessChecker(
    context: Context,
) : NetworkReadinessChecker {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override suspend fun awaitReady(timeoutMs: Int): NetworkReadinessResult {
        val initialStatus = currentStatus()
        // A non-positive timeout skips waiting: with timeoutMs 0 and a NotValidated snapshot,
        // NotValidated is returned without registering a callback.
        if (initialStatus == NetworkReadinessResult.Ready || timeoutMs <= 0) {
            return initialStatus
        }

        // A null from withTimeoutOrNull means no Ready update arrived in time, so the elvis
        // returns a fresh snapshot, which may be NotValidated or Unavailable.
        return withTimeoutOrNull(timeoutMs.toLong()) {
            suspendCancellableCoroutine { continuation ->
                val resumed = AtomicBoolean(false)
                val request =
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()

                // Declared before assignment so the callback object can unregister itself.
                lateinit var callback: ConnectivityManager.NetworkCallback
                callback =
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onCapabilitiesChanged(
                            network: Network,
                            capabilities: NetworkCapabilities,
                        ) {
                            val status = capabilities.toReadinessResult()
                            // Only a Ready status ends the wait; NotValidated updates are ignored
                            // until validation arrives.
                            if (status == NetworkReadinessResult.Ready &&
                                continuation.isActive &&
                                resumed.compareAndSet(false, true)
                            ) {
                                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
                                continuation.resume(status)
                            }
                        }
                    }

                runCatching {
                    connectivityManager.registerNetworkCallback(request, callback)
                }.onFailure {
                    // If registration throws, the wait ends at once with a fresh snapshot instead
                    // of running out the timeout.
                    if (continuation.isActive && resumed.compareAndSet(false, true)) {
                        continuation.resume(currentStatus())
                    }
                }

                // Runs when withTimeoutOrNull cancels this block on timeout, or when the caller is
                // cancelled; it removes the callback unless a Ready update already did.
                continuation.invokeOnCancellation {
                    if (resumed.compareAndSet(false, true)) {
                        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
                    }
                }
            }
        } ?: currentStatus()
    }

    /**
     * No active network, or no capabilities for it, counts as Unavailable.
     */
    private fun currentStatus(): NetworkReadinessResult {
        val network =
            connectivityManager.activeNetwork
                ?: return NetworkReadinessResult.Unavailable
        val capabilities =
            connectivityManager.getNetworkCapabilities(network)
                ?: return NetworkReadinessResult.Unavailable
        return capabilities.toReadinessResult()
    }

    /**
     * No INTERNET capability gives Unavailable, INTERNET with VALIDATED gives Ready, and INTERNET
     * alone gives NotValidated.
     */
    private fun NetworkCapabilities.toReadinessResult(): NetworkReadinessResult =
        when {
            !hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                NetworkReadinessResult.Unavailable
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                NetworkReadinessResult.Ready
            else -> NetworkReadinessResult.NotValidated
        }
}
