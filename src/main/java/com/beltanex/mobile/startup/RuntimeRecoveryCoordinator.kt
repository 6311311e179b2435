/*
 * Works out why the app cannot reach its backend by running checks in order. It first looks for an
 * active VPN, then checks network readiness, then fetches app params from the health-check URL,
 * whose body must parse and validate. The first failing step decides the blocking code.
 * classifyTransportFailure wraps diagnoseConnectivity so that a WebView transport failure always
 * ends up Blocked.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig
import com.google.gson.JsonParseException

internal class RuntimeRecoveryCoordinator(
    private val config: AppConfig,
    private val vpnDetector: VpnDetector,
    private val networkReadinessChecker: NetworkReadinessChecker,
    private val appParamsClient: AppParamsClient,
) {
    /**
     * If the diagnostics find nothing wrong, the WebView's own failure code becomes the blocking
     * reason, so the result is Blocked either way.
     */
    suspend fun classifyTransportFailure(
        originalWebViewFailureCode: SupportErrorCode,
    ): RuntimeConnectivityDiagnosis {
        val diagnosis = diagnoseConnectivity()
        return if (diagnosis == RuntimeConnectivityDiagnosis.Healthy) {
            RuntimeConnectivityDiagnosis.Blocked(originalWebViewFailureCode)
        } else {
            diagnosis
        }
    }

    suspend fun diagnoseConnectivity(): RuntimeConnectivityDiagnosis {
        if (vpnDetector.isActive()) {
            return RuntimeConnectivityDiagnosis.Blocked(SupportErrorCode.VPN_OR_PROXY)
        }

        val readiness = networkReadinessChecker.awaitReady(timeoutMs = NETWORK_DIAGNOSTIC_TIMEOUT_MS)
        // Only Unavailable stops here; NotValidated is kept to reinterpret a later transport
        // failure.
        if (readiness == NetworkReadinessResult.Unavailable) {
            return RuntimeConnectivityDiagnosis.Blocked(SupportErrorCode.INTRANET_UNAVAILABLE)
        }

        val endpoint = config.resolveAgainstBase(config.healthCheckUrl)
        // Takes the smaller of the health-check timeout and the total startup retry budget, raised
        // to at least 1. For example, 5000 and 3000 give 3000, and 0 becomes 1.
        val diagnosticTimeout = minOf(
            config.healthCheckTimeoutMs,
            config.startupRetryMaxTotalDurationMs,
        ).coerceAtLeast(1)
        return when (val result = appParamsClient.get(endpoint, diagnosticTimeout)) {
            is AppParamsHttpResult.Success -> validateConnectivityBody(result.body)
            is AppParamsHttpResult.HttpFailure -> RuntimeConnectivityDiagnosis.Blocked(result.supportCode)
            is AppParamsHttpResult.TransportFailureResult -> if (
                readiness == NetworkReadinessResult.NotValidated
            ) {
                // On a network the system has not validated, a transport failure is reported as
                // NETWORK_NOT_VALIDATED rather than as the transport's own code.
                RuntimeConnectivityDiagnosis.Blocked(SupportErrorCode.NETWORK_NOT_VALIDATED)
            } else {
                RuntimeConnectivityDiagnosis.Blocked(result.failure.supportCode)
            }
        }
    }

    /**
     * Healthy only when the body parses and passes AppParamsValidator. Only JsonParseException is
     * caught; any other exception from parsing reaches the caller.
     */
    private fun validateConnectivityBody(body: String): RuntimeConnectivityDiagnosis {
        val response = try {
            AppParamsParser.parse(body)
        } catch (_: JsonParseException) {
            return RuntimeConnectivityDiagnosis.Blocked(SupportErrorCode.APP_PARAMS_MALFORMED_JSON)
        }

        return when (AppParamsValidator.validate(response)) {
            is AppParamsValidationResult.Valid -> RuntimeConnectivityDiagnosis.Healthy
            is AppParamsValidationResult.Invalid -> RuntimeConnectivityDiagnosis.Blocked(
                SupportErrorCode.APP_PARAMS_INVALID_CONTRACT,
            )
        }
    }

    private companion object {
        const val NETWORK_DIAGNOSTIC_TIMEOUT_MS: Int = 0
    }
}
