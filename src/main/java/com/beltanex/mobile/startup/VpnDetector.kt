/*
 * A single-method contract that reports whether a VPN is active, so it can be supplied as a
 * lambda.
 */
package com.beltanex.mobile.startup

fun interface VpnDetector {
    fun isActive(): Boolean
}
