/*
 * The result of checking parsed params: either validated params or the reasons they were rejected.
 */
package com.beltanex.mobile.startup

internal sealed interface AppParamsValidationResult {
    data class Valid(val params: ValidatedAppParams) : AppParamsValidationResult
    data class Invalid(val reasons: List<String>) : AppParamsValidationResult
}
