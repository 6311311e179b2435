/*
 * Watches connectivity changes and reports VPN state through onChanged, with debouncing on the
 * main thread. Each network callback cancels any pending check and reposts it after debounceMs, so
 * a burst of events leads to one detector query. start posts an immediate check, and stop cancels
 * pending work and unregisters.
 */
package com.beltanex.mobile.startup

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

class VpnMonitor(
    context: Context,
    private val detector: VpnDetector,
    private val debounceMs: Long = 500L,
    private val onChanged: (Boolean) -> Unit
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is null until the first check, so the first dispatch always reports. stop does not
     * reset it, so after a restart only a real change is reported.
     */
    private var lastState: Boolean? = null
    private var registered = false

    private val dispatch = Runnable {
        val state = detector.isActive()
        if (state != lastState) {
            lastState = state
            onChanged(state)
        }
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = schedule()
        override fun onLost(network: Network) = schedule()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = schedule()
    }

    fun start() {
        if (registered) return
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback
        )
        registered = true
        schedule(immediate = true)
    }

    fun stop() {
        handler.removeCallbacks(dispatch)
        // Unregister failures are swallowed, so stop still clears the registered flag.
        if (registered) runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        registered = false
    }

    private fun schedule(immediate: Boolean = false) {
        handler.removeCallbacks(dispatch)
        handler.postDelayed(dispatch, if (immediate) 0L else debounceMs)
    }
}
