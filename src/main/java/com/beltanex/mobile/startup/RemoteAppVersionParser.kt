/*
 * Turns a raw string into a remote version, trying a positive integer code first and then semantic
 * parsing, and returns null if neither fits.
 */
package com.beltanex.mobile.startup

internal object RemoteAppVersionParser {
    fun parse(value: String?): RemoteAppVersion? {
        val trimmed = value.orEmpty().trim()
        // Zero or negative numbers fall through to semantic parsing instead of becoming a version
        // code.
        trimmed.toLongOrNull()?.let { numeric ->
            if (numeric > 0) return RemoteAppVersion.VersionCode(numeric)
        }
        return SemanticVersion.parse(trimmed)?.let(RemoteAppVersion::Semantic)
    }
}
