/*
 * A remote app version is either a numeric version code or a semantic version.
 */
package com.beltanex.mobile.startup

sealed interface RemoteAppVersion {
    data class VersionCode(val value: Long) : RemoteAppVersion
    data class Semantic(val value: SemanticVersion) : RemoteAppVersion
}
