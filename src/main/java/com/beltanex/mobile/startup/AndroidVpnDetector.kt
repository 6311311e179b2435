/*
 * Reports whether a VPN seems active, first by asking the connectivity service for any network
 * with VPN transport and, if none is found, by scanning the device's network interfaces.
 */
package com.beltanex.mobile.startup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.NetworkInterface

class AndroidVpnDetector(
    context: Context,
) : VpnDetector {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A network whose capabilities come back null counts as not VPN.
     */
    override fun isActive(): Boolean =
        connectivityManager.allNetworks.any { network ->
            connectivityManager.getNetworkCapabilities(network)?.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN,
            ) == true
        } || hasVpnInterface()

    // Falls back to looking for active interfaces named like common tunnel devices.
    private fun hasVpnInterface(): Boolean =
        runCatching {
            // Matching is by prefix and ignores case, so an up interface named TUN0 counts while a
            // down one does not; any exception during the scan yields false.
            NetworkInterface.getNetworkInterfaces()
                ?.asSequence()
                ?.any { networkInterface ->
                    networkInterface.isUp &&
                        listOf("tun", "ppp", "wg").any {
                            networkInterface.name.startsWith(it, ignoreCase = true)
                        }
                }
                ?: false
        }.getOrDefault(false)
}
