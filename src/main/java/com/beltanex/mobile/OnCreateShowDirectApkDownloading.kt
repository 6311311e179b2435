/*
 * A no-argument callback that calls showDirectApkDownloading on the held MainActivity when
 * invoked.
 */
package com.beltanex.mobile

internal class OnCreateShowDirectApkDownloading(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showDirectApkDownloading() }
}
