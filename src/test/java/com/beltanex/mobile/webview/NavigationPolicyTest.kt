/*
 * Checks UrlPolicy's decision for each URL and BackActionResolver's choice for the back button,
 * using the fixture config and a variant whose exit paths are "/Home/" and "/".
 */
package com.beltanex.mobile.webview

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.config.BehaviorConfig
import com.beltanex.mobile.config.UnlistedHttpLinksBehavior.BLOCK
import com.beltanex.mobile.config.UnlistedHttpLinksBehavior.EXTERNAL
import com.beltanex.mobile.rulefixture.*
import com.beltanex.mobile.webview.BackAction.*
import com.beltanex.mobile.webview.UrlAction.*
import org.junit.Assert.*
import org.junit.Test

class NavigationPolicyTest {
    private fun d(url: String, c: AppConfig = cfg) = UrlPolicy.decide(url, c)
    private val back = cfg.copy(behavior = BehaviorConfig(exitOnBackPaths = listOf("/Home/", "/")))
    private fun r(url: String?, canGoBack: Boolean = true, blocking: Boolean = false) =
        BackActionResolver.resolve(url, canGoBack, blocking, back)

    @Test fun retryExternalSchemesAndNonHttp() {
        // The retry scheme is matched without regard to case but otherwise exactly, so a trailing
        // slash makes it a block.
        assertEquals(Retry, d("BELTANEX://retry"))
        assertEquals(OpenExternal("tel:+98912"), d("tel:+98912"))
        // javascript URLs and relative paths are blocked.
        for (u in listOf("javascript:alert(1)", "/relative", "beltanex://retry/")) assertEquals(u, Block, d(u))
    }

    @Test fun externalHostWinsAndSubdomains() {
        // A listed external host wins over the internal subdomain rule, while an unlisted host
        // here would be blocked.
        val c = cfg.copy(externalHosts = listOf("pay.beltanex.arak.example"), unlistedHttpLinksBehavior = BLOCK)
        val pay = "https://pay.beltanex.arak.example/x"
        assertEquals(OpenExternal(pay), d(pay, c))
        assertEquals(LoadInternal, d("https://M.Beltanex.arak.example/x", c))
        // Subdomains load internally only while allowSubdomains is on.
        assertEquals(Block, d("$SUB/x", c.copy(allowSubdomains = false)))
    }

    @Test fun unlistedHostsFollowConfig() {
        val u = "https://other.example/"
        // With the fixture's default setting, unlisted hosts load inside the app.
        assertEquals(LoadInternal, d(u))
        assertEquals(OpenExternal(u), d(u, cfg.copy(unlistedHttpLinksBehavior = EXTERNAL)))
        assertEquals(Block, d(u, cfg.copy(unlistedHttpLinksBehavior = BLOCK)))
    }

    @Test fun trustedOriginIsHttpsInternal() {
        assertTrue(UrlPolicy.isTrustedInternalOrigin(SUB, cfg))
        // The string "null", an http origin and an external origin are not trusted.
        for (o in listOf(PLAIN, EXT, "null")) assertFalse(o, UrlPolicy.isTrustedInternalOrigin(o, cfg))
    }

    @Test fun backExitPathsOnHttpsInternal() {
        // Exit paths compare without regard to case, ignore the query, and a bare origin counts as
        // "/".
        for (u in listOf("$SUB/HOME/?x=1", H)) assertEquals(u, ExitImmediately, r(u))
        // Plain http, an external host, and a path that only starts with an exit path all give
        // GoBack.
        for (u in listOf("$PLAIN/home", "${EXT}home", "$H/home/x")) assertEquals(u, GoBack, r(u))
    }

    @Test fun backBlockingThenGoBackThenDoubleBack() {
        // A blocking state exits at once even with history; with history the resolver goes back;
        // with neither, it asks for a double back.
        assertEquals(ExitImmediately, r(P, blocking = true))
        assertEquals(GoBack, r(P))
        assertEquals(DoubleBackOrExit, r(null, canGoBack = false))
    }
}
