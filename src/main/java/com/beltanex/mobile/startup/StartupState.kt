/*
 * Defines the closed set of startup states; because the interface is sealed, an exhaustive when
 * over StartupState must handle every variant added here.
 */
package com.beltanex.mobile.startup

internal sealed interface StartupState {
    data object Splash : StartupState
    data object Checking : StartupState
    data object Ready : StartupState
    data class RuntimeBlocked(
        val recovery: RuntimeRecoveryState,
    ) : StartupState
    /**
     * Unlike RuntimeBlocked, this variant also carries a generation and the requested URL.
     */
    data class RuntimeRecovering(
        val generation: Long,
        val requestedUrl: String,
        val recovery: RuntimeRecoveryState,
    ) : StartupState
    /**
     * The message defaults to null, so a code alone is enough.
     */
    data class Blocked(val code: SupportErrorCode, val message: String? = null) : StartupState
    data class ServiceDisabled(val message: String) : StartupState
    data class AppDisabled(val message: String) : StartupState
    data class UpdateRequired(val sources: List<UpdateSource>) : StartupState
    data object VpnBlocked : StartupState
}
