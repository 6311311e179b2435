/*
 * A no-argument callback that calls runStartupChecks on the held MainActivity when invoked.
 */
package com.beltanex.mobile

internal class ShowBlockedStateRunStartupChecks(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.runStartupChecks() }
}
