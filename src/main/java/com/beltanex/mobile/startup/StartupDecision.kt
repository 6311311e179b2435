/*
 * Possible startup outcomes: continue, update required from sources, app or service disabled with
 * a message, or blocked with a code.
 */
package com.beltanex.mobile.startup

sealed interface StartupDecision {
    data object Continue : StartupDecision
    data class UpdateRequired(val sources: List<UpdateSource>) : StartupDecision
    data class AppDisabled(val message: String) : StartupDecision
    data class ServiceDisabled(val message: String) : StartupDecision
    data class Blocked(val code: SupportErrorCode, val message: String? = null) : StartupDecision
}
