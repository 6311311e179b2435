/*
 * Maps validated remote parameters to a startup decision. The checks run in a fixed order: app
 * activity, then service activity, then whether the remote version is newer. Only a newer version
 * leads to filtering update sources, which yields UpdateRequired or Blocked. Otherwise startup
 * continues, and a lower remote version is logged for debugging.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig

object AppParamsEvaluator {
    fun evaluate(
        params: ValidatedAppParams,
        currentVersionCode: Long,
        config: AppConfig,
        applicationId: String,
    ): StartupDecision {
        // Checked before the service flag, so an inactive app wins when both flags are off.
        if (!params.appIsActive) {
            return StartupDecision.AppDisabled(
                params.appDisabledMessage.ifBlank { APP_DISABLED_FALLBACK },
            )
        }
        if (!params.serviceIsActive) {
            return StartupDecision.ServiceDisabled(
                params.appDisabledMessage.ifBlank { SERVICE_DISABLED_FALLBACK },
            )
        }

        // Equal versions are not newer, so they fall through to Continue.
        if (isRemoteNewer(params.remoteVersion, currentVersionCode, config)) {
            val sources = UpdateSourceValidator.validAndroidSources(
                params.updateSources,
                config,
                applicationId,
            )
            // Update sources that all fail validation block startup, so the user is never sent to
            // an unusable source.
            return if (sources.isEmpty()) {
                StartupDecision.Blocked(SupportErrorCode.NO_VALID_UPDATE_SOURCE)
            } else {
                StartupDecision.UpdateRequired(sources)
            }
        }

        // Only logs. The decision stays Continue whatever the comparison shows.
        logDebugRemoteVersionLower(params.remoteVersion, currentVersionCode, config)
        return StartupDecision.Continue
    }

    private fun isRemoteNewer(
        remote: RemoteAppVersion,
        currentVersionCode: Long,
        config: AppConfig,
    ): Boolean = when (remote) {
        is RemoteAppVersion.VersionCode -> remote.value > currentVersionCode
        is RemoteAppVersion.Semantic -> {
            // When the local versionName does not parse, no update is required. For example, a
            // semantic remote with an unparseable local name returns false here.
            val current = SemanticVersion.parse(config.versionName) ?: return false
            remote.value > current
        }
    }

    private fun logDebugRemoteVersionLower(
        remote: RemoteAppVersion,
        currentVersionCode: Long,
        config: AppConfig,
    ) {
        when (remote) {
            is RemoteAppVersion.VersionCode -> {
                if (remote.value < currentVersionCode) {
                    BeltanexStartupLogger.debug(
                        "remote_version_lower",
                        "remote=${remote.value} current=$currentVersionCode",
                    )
                }
            }
            is RemoteAppVersion.Semantic -> {
                // An unparseable local name skips the log without error.
                val current = SemanticVersion.parse(config.versionName) ?: return
                if (remote.value < current) {
                    BeltanexStartupLogger.debug(
                        "remote_version_lower",
                        "remote=${remote.value} current=$current",
                    )
                }
            }
        }
    }

    /**
     * Fallback texts used when the remote message is blank.
     */
    private const val APP_DISABLED_FALLBACK =
        "نسخه فعلی برنامه غیرفعال شده است. برای ادامه از نسخه وب سامانه استفاده کنید."
    private const val SERVICE_DISABLED_FALLBACK =
        "سرویس سامانه موقتاً غیرفعال است."
}
