/*
 * A no-argument callback that calls showInstallPermissionRequired on the held MainActivity when
 * invoked.
 */
package com.beltanex.mobile

internal class OnCreateShowInstallPermissionRequired(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showInstallPermissionRequired() }
}
