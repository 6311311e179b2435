/*
 * Rebuilds a RuntimeRecoveryState from stored values, turning integer codes back into
 * SupportErrorCode and keeping each URL only when its logical page form passes the internal-page
 * check for the given AppConfig.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.webview.SafeInternalUrlPolicy

internal object RuntimeRecoveryStateRestorer {
    fun restore(
        codeValue: Int,
        failedUrl: String?,
        lastGoodUrl: String?,
        originalWebViewFailureCodeValue: Int?,
        generation: Long,
        config: AppConfig,
    ): RuntimeRecoveryState {
        // An unknown stored code falls back to APP_PARAMS_TRANSPORT, so a state is always
        // produced.
        val code = SupportErrorCode.fromCode(codeValue) ?: SupportErrorCode.APP_PARAMS_TRANSPORT
        // A missing or unrecognised original code stays null.
        val originalCode = originalWebViewFailureCodeValue?.let(SupportErrorCode::fromCode)
        val safeFailedUrl = SafeInternalUrlPolicy.logicalPageUrl(failedUrl)
            ?.takeIf { SafeInternalUrlPolicy.isSafeInternalPage(it, config) }
        val safeLastGoodUrl = SafeInternalUrlPolicy.logicalPageUrl(lastGoodUrl)
            ?.takeIf { SafeInternalUrlPolicy.isSafeInternalPage(it, config) }
        // connectivityDiagnosed is set to true for every restored state.
        return RuntimeRecoveryState(
            code = code,
            failedUrl = safeFailedUrl,
            lastGoodUrl = safeLastGoodUrl,
            originalWebViewFailureCode = originalCode,
            connectivityDiagnosed = true,
            generation = generation,
        )
    }
}
