/*
 * Checks AppConfig's JSON loading and ConfigValidator's rules by starting from the shared valid
 * fixture config and changing one field at a time. Each test either expects no errors or, through
 * bad, expects every variant to give exactly one error, so a variant that trips two rules fails
 * the test. The shipped asset is read from a path relative to the working directory, so these
 * tests must run from the module root.
 */
package com.beltanex.mobile.config

import com.beltanex.mobile.rulefixture.*
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.*
import org.junit.Test

class ConfigRulesTest {
    private fun errs(c: AppConfig) = ConfigValidator.validate(c).errors
    private fun ok(c: AppConfig) = assertEquals(emptyList<String>(), errs(c))

    // cfg is valid, so each variant must break exactly one rule.
    private fun bad(cs: List<AppConfig>) = cs.forEach { assertEquals("$it", 1, errs(it).size) }

    /**
     * Malformed text, an empty string and objects lacking required fields must all surface as
     * ConfigException, not as a returned config or another exception type.
     */
    @Test fun fromJsonRejectsBadInput() {
        for (j in listOf("{", "", "{}", """{"unlistedHttpLinksBehavior":"open"}""")) {
            assertThrows(ConfigException::class.java) { AppConfig.fromJson(j) }
        }
    }

    @Test fun shippedConfigIsValidCarriesTheDefaultsAndEnumsAreLowercase() {
        val json = File("src/main/assets/app-config.json").readText()
        val shipped = AppConfig.fromJson(json)
        ok(shipped)
        // The file carries AppConfig's defaults; a file that omits them gets the same config.
        with(shipped) {
            // Only the nine required fields are passed here, so equality holds only if every other
            // value in the shipped file matches the constructor's default.
            assertEquals(AppConfig(cityId, applicationId, appName, versionCode, versionName, baseUrl, healthCheckUrl, internalHosts, externalHosts), shipped)
        }
        val omitted = JsonParser.parseString(json).asJsonObject
        // Dropping these four keys must change nothing, which shows that their parsed defaults
        // equal the values written in the file.
        listOf("webView", "splashTitle", "healthCheckTimeoutMs", "intranetAccessCheckUrl").forEach(omitted::remove)
        assertEquals(shipped, AppConfig.fromJson(omitted.toString()))
        // The shipped file writes the enum value in lowercase, and swapping in another lowercase
        // name must parse to BLOCK.
        val c = AppConfig.fromJson(json.replace("\"internal\"", "\"block\""))
        assertEquals(UnlistedHttpLinksBehavior.BLOCK, c.unlistedHttpLinksBehavior)
    }

    @Test fun urlsAreHttpsAndCoveredByInternalHosts() {
        // A plain-http base with an absolute https health URL gives one error, and so does a
        // plain-http health URL on its own.
        bad(listOf(cfg.copy(baseUrl = "$PLAIN/", healthCheckUrl = "$H/h"), cfg.copy(healthCheckUrl = "$PLAIN/h")))
        ok(cfg.copy(baseUrl = "$SUB/"))
        // With subdomains off, both the base URL and the relative health-check path, which
        // resolves against it to the same subdomain host, are reported as not covered.
        assertEquals(2, errs(cfg.copy(baseUrl = "$SUB/", allowSubdomains = false)).count { "not covered" in it })
    }

    @Test fun hostLists() {
        // A doubled dot, a leading dot and a path segment each make a host entry invalid.
        val invalid = listOf("a..b", ".x.ir", "x.ir/p").map { cfg.copy(internalHosts = cfg.internalHosts + it) }
        // The first list collides with an internal host once spaces, case and the trailing dot are
        // normalised; the second is a duplicate that differs only in case.
        val conflictOrDuplicate = listOf(listOf(" Beltanex.Arak.Example."), listOf("a.ir", "A.ir"))
        bad(invalid + conflictOrDuplicate.map { cfg.copy(externalHosts = it) })
    }

    @Test fun intranetUrlMayBeHttpButNotOnBaseHost() {
        ok(cfg.copy(intranetAccessCheckUrl = "http://intranet.example/ping"))
        // ftp is refused, and so is https on the base host even with different letter case, while
        // plain http on another host is accepted above.
        bad(listOf("ftp://intranet.example/", "https://BELTANEX.arak.example/").map {
            cfg.copy(intranetAccessCheckUrl = it)
        })
    }

    /**
     * The defaults form a valid set, so overriding one argument isolates one rule.
     */
    private fun t(net: Int = 4_000, tries: Int = 3, delay: Int = 300, total: Int = 12_000) = cfg.copy(
        startupNetworkReadyTimeoutMs = net, startupMaxAttempts = tries,
        startupRetryInitialDelayMs = delay, startupRetryMaxTotalDurationMs = total,
    )

    @Test fun startupTimingRangesAndCrossChecks() {
        // Five attempts, a zero delay and a network wait equal to the total budget are all still
        // valid.
        ok(t(net = 12_000, tries = 5, delay = 0))
        bad(listOf(t(net = 0), t(tries = 6), t(delay = -1), t(total = 12_001)))
        // A total below the network wait breaks the cross-check; with the network wait equal to
        // the total, which passes with no delay, a 1000 ms delay alone makes it invalid.
        bad(listOf(t(net = 5_000, total = 4_999), t(net = 1_000, delay = 1_000, total = 1_000)))
    }

    @Test fun exitOnBackPathsAndSplash() {
        val exit = { p: List<String> -> cfg.copy(behavior = BehaviorConfig(exitOnBackPaths = p)) }
        ok(exit(listOf("/", "/home/")).copy(splash = SplashConfig(remoteUrl = "/s")))
        // Exit paths must be absolute paths: a missing slash, a query, a fragment, a
        // protocol-relative form or a full URL each breaks the rule.
        bad(listOf("home", "/a?b=1", "/a#f", "//host/x", "$H/x").map { exit(listOf(it)) })
        // The local asset index.html is refused, durations must not be negative, timeouts must be
        // positive, and a remote splash URL must not be plain http, though a relative one is
        // accepted above.
        bad(listOf(
            SplashConfig(localAsset = "index.html"), SplashConfig(minimumDisplayDurationMs = -1),
            SplashConfig(remoteLoadTimeoutMs = 0), SplashConfig(remoteUrl = "$PLAIN/s"),
        ).map { cfg.copy(splash = it) })
    }
}
