/*
 * Holds a recovery snapshot: error code, failed and last good page URLs, and a generation number.
 */
package com.beltanex.mobile.startup

internal data class RuntimeRecoveryState(
    val code: SupportErrorCode,
    val failedUrl: String?,
    val lastGoodUrl: String?,
    val originalWebViewFailureCode: SupportErrorCode?,
    val connectivityDiagnosed: Boolean,
    val generation: Long,
)
