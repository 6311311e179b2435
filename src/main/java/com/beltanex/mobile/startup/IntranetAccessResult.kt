/*
 * Holds the two results of an intranet probe: reachable or not.
 */
package com.beltanex.mobile.startup

sealed interface IntranetAccessResult {
    data object Available : IntranetAccessResult
    data object Unavailable : IntranetAccessResult
}
