/*
 * A no-argument callback that holds a DirectApkUpdateCoordinator instead of the activity and calls
 * its requestInstallPermission when invoked.
 */
package com.beltanex.mobile

import com.beltanex.mobile.startup.DirectApkUpdateCoordinator

internal class ShowInstallPermissionRequestInstall(
    private val directApkUpdateCoordinator: DirectApkUpdateCoordinator,
) : () -> Unit {
    override fun invoke() { directApkUpdateCoordinator.requestInstallPermission() }
}
