/*
 * Three fixed choices for handling HTTP links that are not listed.
 */
package com.beltanex.mobile.config

enum class UnlistedHttpLinksBehavior {
    INTERNAL,
    EXTERNAL,
    BLOCK,
}
