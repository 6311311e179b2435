/*
 * A no-argument callback that finishes the held MainActivity whenever it is invoked.
 */
package com.beltanex.mobile

internal class ShowUpdateRequiredFinish(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.finish() }
}
