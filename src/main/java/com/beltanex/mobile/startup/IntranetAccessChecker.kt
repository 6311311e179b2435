/*
 * Probes a URL with one GET on the IO dispatcher and reduces the outcome to Available or
 * Unavailable.
 */
package com.beltanex.mobile.startup

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * opener can be replaced, so connections need not come from URL.openConnection.
 */
open class IntranetAccessChecker(
    private val opener: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
) {
    open suspend fun check(url: String, timeoutMs: Int): IntranetAccessResult = withContext(Dispatchers.IO) {
        try {
            val connection = opener(url)
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                // Without redirects, a 3xx response counts as Unavailable, e.g. 301.
                connection.instanceFollowRedirects = false
                connection.useCaches = false

                when (connection.responseCode) {
                    in 200..299 -> IntranetAccessResult.Available
                    else -> IntranetAccessResult.Unavailable
                }
            } finally {
                // Runs on success and on failure, so the connection is always released.
                connection.disconnect()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            IntranetAccessResult.Unavailable
        }
    }
}
