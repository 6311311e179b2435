/*
 * Supplies the current time in milliseconds for measuring elapsed intervals.
 */
package com.beltanex.mobile.startup

fun interface MonotonicClock {
    fun nowMs(): Long
}
