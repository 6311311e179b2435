/*
 * Parses strict major.minor.patch strings and orders versions numerically by major, then minor,
 * then patch.
 */
package com.beltanex.mobile.startup

data class SemanticVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<SemanticVersion> {
    override fun compareTo(other: SemanticVersion): Int {
        return compareValuesBy(this, other, SemanticVersion::major, SemanticVersion::minor, SemanticVersion::patch)
    }

    companion object {
        /**
         * Matches three dot-separated numbers with no leading zeros: "1.20.3" matches, "1.02.3"
         * does not.
         */
        private val pattern = Regex("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)$")

        fun parse(value: String): SemanticVersion? {
            val (major, minor, patch) = pattern.matchEntire(value.trim())?.destructured ?: return null
            // A part too large for Int, such as "3000000000.0.0", makes toInt throw, which
            // runCatching turns into null.
            return runCatching {
                SemanticVersion(major.toInt(), minor.toInt(), patch.toInt())
            }.getOrNull()
        }
    }
}
