/*
 * A no-argument callback that calls retryRuntimeFailure on the held MainActivity when invoked.
 */
package com.beltanex.mobile

internal class ShowRuntimeBlockedStateRetry(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.retryRuntimeFailure() }
}
