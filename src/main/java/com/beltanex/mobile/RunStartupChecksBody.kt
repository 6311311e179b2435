/*
 * Runs the startup coordinator once and maps its final state to one screen on the activity. Each
 * screen call is passed to activity.ifCurrent together with the caller's startupRunId. States not
 * listed in the when fall through and do nothing.
 */
package com.beltanex.mobile

import com.beltanex.mobile.startup.StartupCoordinator
import com.beltanex.mobile.startup.StartupState

internal suspend fun runStartupChecksBody(
    startupCoordinator: StartupCoordinator,
    activity: MainActivity,
    startupRunId: Long,
) {
    // Blocked, AppDisabled, ServiceDisabled and UpdateRequired carry data that is passed on, such
    // as the whole state, its message or its sources.
    when (val finalState = startupCoordinator.run()) {
        StartupState.VpnBlocked -> {
            activity.ifCurrent(startupRunId) {
                activity.showVpnBlocked()
            }
        }
        is StartupState.Blocked -> {
            activity.ifCurrent(startupRunId) {
                activity.showBlockedState(finalState)
            }
        }
        is StartupState.AppDisabled -> {
            activity.ifCurrent(startupRunId) {
                activity.showAppDisabled(finalState.message)
            }
        }
        is StartupState.ServiceDisabled -> {
            activity.ifCurrent(startupRunId) {
                activity.showServiceDisabled(finalState.message)
            }
        }
        is StartupState.UpdateRequired -> {
            activity.ifCurrent(startupRunId) {
                activity.showUpdateRequired(finalState.sources)
            }
        }
        StartupState.Ready -> {
            // Ready suspends here until the splash gate's minimum visible duration has passed.
            // Only after that wait is the run id handed to ifCurrent.
            activity.htmlSplashVisibilityGate.awaitMinimumVisibleDuration(activity.config)
            activity.ifCurrent(startupRunId) {
                activity.showRemoteSplashOrMain()
            }
        }
        else -> Unit
    }
}
