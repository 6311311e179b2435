/*
 * Holds the startup parameters after validation: the remote version, whether the app and the
 * service are active, a disabled message and the update sources.
 */
package com.beltanex.mobile.startup

data class ValidatedAppParams(
    val remoteVersion: RemoteAppVersion,
    val appIsActive: Boolean,
    val serviceIsActive: Boolean,
    val appDisabledMessage: String,
    val updateSources: List<UpdateSource>
) {
    /**
     * Lets callers pass a plain version code, which is wrapped in RemoteAppVersion.VersionCode.
     */
    constructor(
        remoteVersionCode: Long,
        appIsActive: Boolean,
        serviceIsActive: Boolean,
        appDisabledMessage: String,
        updateSources: List<UpdateSource>
    ) : this(
        RemoteAppVersion.VersionCode(remoteVersionCode),
        appIsActive,
        serviceIsActive,
        appDisabledMessage,
        updateSources
    )
}
