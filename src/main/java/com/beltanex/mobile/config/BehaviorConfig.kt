/*
 * Holds the pull-to-refresh and back-button exit settings, each with a default value.
 */
package com.beltanex.mobile.config

data class BehaviorConfig(
    val pullToRefreshEnabled: Boolean = true,
    val doubleBackToExit: Boolean = true,
    val doubleBackMessage: String = "برای خروج دوباره فشار دهید",
    val exitOnBackPaths: List<String> = emptyList()
)
