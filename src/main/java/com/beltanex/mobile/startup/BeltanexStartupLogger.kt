/*
 * Writes startup debug events to Logcat under one tag.
 */
package com.beltanex.mobile.startup

import android.util.Log

object BeltanexStartupLogger {
    private const val TAG = "BeltanexStartup"

    fun debug(event: String, detail: String) {
        // Falls back to standard output when Log throws, as in plain JVM unit tests.
        runCatching {
            Log.d(TAG, "$event $detail")
        }.onFailure {
            println("$TAG $event $detail")
        }
    }
}
