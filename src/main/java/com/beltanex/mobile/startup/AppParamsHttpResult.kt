/*
 * The outcomes of the app-params GET: a body, a non-2xx status with its support code and retry
 * hint, or a classified transport failure.
 */
package com.beltanex.mobile.startup

internal sealed interface AppParamsHttpResult {
    data class Success(val body: String) : AppParamsHttpResult
    data class HttpFailure(val statusCode: Int) : AppParamsHttpResult {
        val supportCode: SupportErrorCode = SupportErrorCode.appParamsHttp(statusCode)
        /**
         * For example, 503 counts as transient, while 404 and 501 do not.
         */
        val isTransient: Boolean = statusCode in setOf(408, 429, 500, 502, 503, 504)
    }
    data class TransportFailureResult(val failure: TransportFailure) : AppParamsHttpResult
}
