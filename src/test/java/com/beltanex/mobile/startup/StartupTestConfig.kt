/*
 * Builds the AppConfig for the startup tests: version name 1.2.3, an https base on an internal
 * host, a relative health-check path, three attempts with a 300 ms first delay, and a
 * caller-chosen intranet URL and total budget.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig

internal const val APP_ID = "ir.x.app"

internal fun testConfig(intranetUrl: String = "", budgetMs: Int = 10_000) = AppConfig(
    cityId = "c", applicationId = APP_ID, appName = "n", versionCode = 1, versionName = "1.2.3",
    baseUrl = "https://app.internal.ir/", healthCheckUrl = "params", internalHosts = listOf("internal.ir"),
    externalHosts = emptyList(), intranetAccessCheckUrl = intranetUrl, startupMaxAttempts = 3,
    startupRetryInitialDelayMs = 300, startupRetryMaxTotalDurationMs = budgetMs,
)
