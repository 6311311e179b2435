/*
 * Checks a decoded app-params response and returns either every problem found or a validated value
 * with defaults filled in. All checks run before returning, so one bad response reports all of its
 * missing or malformed fields together.
 */
package com.beltanex.mobile.startup

internal object AppParamsValidator {
    fun validate(response: AppParamsWireResponse): AppParamsValidationResult {
        val errors = mutableListOf<String>()
        // A null result means the parser rejected the version text, whether it was absent or
        // malformed.
        val version = RemoteAppVersionParser.parse(response.appVersion)
        if (version == null) errors += "AppVersion must be a positive Android versionCode or semantic version (major.minor.patch)"
        if (response.appIsActive == null) errors += "AppIsAcitve is required"
        if (response.serviceIsActive == null) errors += "ServiceIsAcitve is required"
        // Errors are collected first, so a response missing both flags and the version yields
        // three messages, not one.
        if (errors.isNotEmpty()) return AppParamsValidationResult.Invalid(errors)
        // The requireNotNull calls cannot fail here, because any null among them has already
        // returned Invalid. Absent message and links become empty strings, and update sources are
        // listed as Bazaar, Myket, then direct APK.
        return AppParamsValidationResult.Valid(
            ValidatedAppParams(
                requireNotNull(version),
                requireNotNull(response.appIsActive),
                requireNotNull(response.serviceIsActive),
                response.appDisabledMessage.orEmpty(),
                listOf(
                    UpdateSource.Market(MarketKind.BAZAAR, response.appDownloadBazaarLink.orEmpty()),
                    UpdateSource.Market(MarketKind.MYKET, response.appDownloadMyketLink.orEmpty()),
                    UpdateSource.DirectApk(response.appDownloadDirectLink.orEmpty()),
                ),
            ),
        )
    }
}
