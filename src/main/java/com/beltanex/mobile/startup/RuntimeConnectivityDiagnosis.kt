/*
 * The outcome of a connectivity check: either healthy, or blocked with a support error code and an
 * optional message.
 */
package com.beltanex.mobile.startup

internal sealed interface RuntimeConnectivityDiagnosis {
    data object Healthy : RuntimeConnectivityDiagnosis
    data class Blocked(
        val code: SupportErrorCode,
        val message: String? = null,
    ) : RuntimeConnectivityDiagnosis
}
