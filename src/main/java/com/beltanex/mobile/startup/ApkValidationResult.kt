package com.beltanex.mobile.startup

/**
 * Invalid carries the short reason tag of the first failed check.
 */
sealed interface ApkValidationResult {
    data object Valid : ApkValidationResult
    data class Invalid(val reason: String) : ApkValidationResult
}
