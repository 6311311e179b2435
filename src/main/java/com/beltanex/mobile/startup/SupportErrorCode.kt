/*
 * Defines numeric support codes with short category slugs that say why startup, parameter
 * fetching, updating or in-app web loading failed. Fixed codes are companion constants grouped by
 * hundreds by area, while HTTP statuses get derived codes built by appParamsHttp and webViewHttp.
 * fromCode turns either kind of number back into a value, checking the fixed list first and then
 * the two derived ranges. Because this is a data class, a code rebuilt by fromCode is equal to the
 * one first produced.
 */
package com.beltanex.mobile.startup

data class SupportErrorCode(
    val code: Int,
    val category: String,
) {
    companion object {
        val INVALID_LOCAL_CONFIG = SupportErrorCode(1_001, "invalid-local-config")
        val VPN_OR_PROXY = SupportErrorCode(1_101, "vpn-or-proxy")
        val APP_PARAMS_TRANSPORT = SupportErrorCode(1_201, "app-params-transport")
        val APP_PARAMS_HTTP = SupportErrorCode(1_202, "app-params-http")
        val APP_PARAMS_MALFORMED_JSON = SupportErrorCode(1_203, "app-params-malformed-json")
        val APP_PARAMS_INVALID_CONTRACT = SupportErrorCode(1_204, "app-params-invalid-contract")
        val DNS_FAILURE = SupportErrorCode(1_205, "dns-failure")
        val CONNECT_TIMEOUT = SupportErrorCode(1_206, "connect-timeout")
        val READ_TIMEOUT = SupportErrorCode(1_207, "read-timeout")
        val CONNECTION_REFUSED_OR_UNREACHABLE = SupportErrorCode(1_208, "connection-refused-or-unreachable")
        val TLS_OR_CERTIFICATE_FAILURE = SupportErrorCode(1_209, "tls-or-certificate-failure")
        val INTRANET_UNAVAILABLE = SupportErrorCode(1_210, "intranet-unavailable")
        val BELTANEX_UNAVAILABLE = SupportErrorCode(1_211, "beltanex-unavailable")
        val CONNECTION_RESET = SupportErrorCode(1_212, "connection-reset")
        val NETWORK_NOT_VALIDATED = SupportErrorCode(1_213, "network-not-validated")
        val OTHER_TRANSPORT_FAILURE = SupportErrorCode(1_214, "other-transport-failure")
        val APP_DISABLED = SupportErrorCode(1_301, "app-disabled")
        val SERVICE_DISABLED = SupportErrorCode(1_302, "service-disabled")
        val UPDATE_REQUIRED = SupportErrorCode(1_401, "update-required")
        val NO_VALID_UPDATE_SOURCE = SupportErrorCode(1_402, "no-valid-update-source")
        val DIRECT_APK_DOWNLOAD_FAILED = SupportErrorCode(1_403, "direct-apk-download-failed")
        val APK_VALIDATION_FAILED = SupportErrorCode(1_404, "apk-validation-failed")
        val PACKAGE_INSTALLER_UNAVAILABLE = SupportErrorCode(1_405, "package-installer-unavailable")
        val WEBVIEW_SSL_VALIDATION_FAILED = SupportErrorCode(1_501, "webview-ssl-validation-failed")
        val WEBVIEW_RENDERER_STOPPED = SupportErrorCode(1_502, "webview-renderer-stopped")
        val WEBVIEW_MAIN_FRAME_LOAD_FAILED = SupportErrorCode(1_503, "webview-main-frame-load-failed")
        val WEBVIEW_SSL_NOT_YET_VALID = SupportErrorCode(1_511, "webview-ssl-not-yet-valid")
        val WEBVIEW_SSL_EXPIRED = SupportErrorCode(1_512, "webview-ssl-expired")
        val WEBVIEW_SSL_HOSTNAME_MISMATCH = SupportErrorCode(1_513, "webview-ssl-hostname-mismatch")
        val WEBVIEW_SSL_UNTRUSTED = SupportErrorCode(1_514, "webview-ssl-untrusted")
        val WEBVIEW_SSL_DATE_INVALID = SupportErrorCode(1_515, "webview-ssl-date-invalid")
        val WEBVIEW_SSL_OTHER_INVALID = SupportErrorCode(1_516, "webview-ssl-other-invalid")
        /**
         * These web view codes sit at 1_505..1_507, below the 1_511..1_516 SSL codes above, so new
         * codes must avoid clashing with either block.
         */
        val WEBVIEW_DNS_FAILURE = SupportErrorCode(1_505, "webview-dns-failure")
        val WEBVIEW_TIMEOUT = SupportErrorCode(1_506, "webview-timeout")
        val WEBVIEW_CONNECTION_FAILURE = SupportErrorCode(1_507, "webview-connection-failure")

        /**
         * Maps a valid status to 120_000 plus the status, so 404 becomes 120_404 with category
         * app-params-http-404; any status outside 100..599, including 0 or negative values, falls
         * back to the generic 1_202 code.
         */
        fun appParamsHttp(statusCode: Int): SupportErrorCode =
            if (statusCode in 100..599) {
                SupportErrorCode(120_000 + statusCode, "app-params-http-$statusCode")
            } else {
                APP_PARAMS_HTTP
            }

        /**
         * Uses the same scheme with a 150_000 base: 503 gives 150_503 and webview-http-503, while
         * out-of-range statuses collapse to the 1_503 main-frame failure.
         */
        fun webViewHttp(statusCode: Int): SupportErrorCode =
            if (statusCode in 100..599) {
                SupportErrorCode(150_000 + statusCode, "webview-http-$statusCode")
            } else {
                WEBVIEW_MAIN_FRAME_LOAD_FAILED
            }

        /**
         * Returns null for unknown numbers; the derived ranges start at 100 above their base, so
         * 120_050 is rejected, matching the factories, which never build statuses below 100.
         */
        fun fromCode(code: Int): SupportErrorCode? {
            // Fixed codes are all 1_xxx and never overlap the derived ranges, so checking them
            // first does not change which value is found.
            stableCodes.firstOrNull { it.code == code }?.let { return it }
            // Subtracting the base and rebuilding through the factory gives a value equal to the
            // original, e.g. 150_404 becomes webViewHttp(404).
            return when (code) {
                in 120_100..120_599 -> appParamsHttp(code - 120_000)
                in 150_100..150_599 -> webViewHttp(code - 150_000)
                else -> null
            }
        }

        /**
         * Lookup table for fromCode: any fixed constant left out of it makes fromCode return null
         * for that number, and it must stay declared after the constants so their values are
         * already set when the list is built.
         */
        val stableCodes = listOf(
            INVALID_LOCAL_CONFIG,
            VPN_OR_PROXY,
            APP_PARAMS_TRANSPORT,
            APP_PARAMS_HTTP,
            APP_PARAMS_MALFORMED_JSON,
            APP_PARAMS_INVALID_CONTRACT,
            DNS_FAILURE,
            CONNECT_TIMEOUT,
            READ_TIMEOUT,
            CONNECTION_REFUSED_OR_UNREACHABLE,
            TLS_OR_CERTIFICATE_FAILURE,
            INTRANET_UNAVAILABLE,
            BELTANEX_UNAVAILABLE,
            CONNECTION_RESET,
            NETWORK_NOT_VALIDATED,
            OTHER_TRANSPORT_FAILURE,
            APP_DISABLED,
            SERVICE_DISABLED,
            UPDATE_REQUIRED,
            NO_VALID_UPDATE_SOURCE,
            DIRECT_APK_DOWNLOAD_FAILED,
            APK_VALIDATION_FAILED,
            PACKAGE_INSTALLER_UNAVAILABLE,
            WEBVIEW_SSL_VALIDATION_FAILED,
            WEBVIEW_RENDERER_STOPPED,
            WEBVIEW_MAIN_FRAME_LOAD_FAILED,
            WEBVIEW_SSL_NOT_YET_VALID,
            WEBVIEW_SSL_EXPIRED,
            WEBVIEW_SSL_HOSTNAME_MISMATCH,
            WEBVIEW_SSL_UNTRUSTED,
            WEBVIEW_SSL_DATE_INVALID,
            WEBVIEW_SSL_OTHER_INVALID,
            WEBVIEW_DNS_FAILURE,
            WEBVIEW_TIMEOUT,
            WEBVIEW_CONNECTION_FAILURE,
        )
    }
}
