/*
 * Describes network readiness as ready, not validated, or unavailable.
 */
package com.beltanex.mobile.startup

sealed interface NetworkReadinessResult {
    data object Ready : NetworkReadinessResult
    data object NotValidated : NetworkReadinessResult
    data object Unavailable : NetworkReadinessResult
}
