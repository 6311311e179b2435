/*
 * Performs one GET for app parameters on the IO dispatcher and turns every non-cancellation
 * outcome into an AppParamsHttpResult: a 2xx body becomes Success, any other status becomes
 * HttpFailure, and exceptions become a classified transport failure. The injectable opener
 * supplies the connection, and transportPhase tells the classifier whether the failure came before
 * or after a status arrived.
 */
package com.beltanex.mobile.startup

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET only — HttpURLConnection (no third-party HTTP client). */
internal open class AppParamsClient(
    private val opener: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
) {
    open suspend fun get(url: String, timeoutMs: Int): AppParamsHttpResult = withContext(Dispatchers.IO) {
        var transportPhase = TransportPhase.CONNECT
        try {
            val connection = opener(url)
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                // A 3xx is not followed, so it comes back as HttpFailure with that status.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cache-Control", "no-cache")

                val code = connection.responseCode
                if (code !in 200..299) {
                    return@withContext AppParamsHttpResult.HttpFailure(code)
                }
                // Moved to READ only after a 2xx status, so failures while reading the body are
                // classified as READ.
                transportPhase = TransportPhase.READ
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                AppParamsHttpResult.Success(body)
            } finally {
                connection.disconnect()
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine is not reported as a transport failure.
            throw e
        } catch (e: Exception) {
            AppParamsHttpResult.TransportFailureResult(
                TransportFailureClassifier.classify(e, transportPhase),
            )
        }
    }
}
