/*
 * Checks host matching, removal of the recovery token from page URLs, which pages count as safe
 * internal pages, and the one-shot cleaner for native splash history.
 */
package com.beltanex.mobile.webview

import com.beltanex.mobile.rulefixture.*
import com.beltanex.mobile.startup.RuntimeRecoveryNavigationTracker
import com.beltanex.mobile.startup.StartupState
import org.junit.Assert.*
import org.junit.Test

class SafeInternalUrlPolicyTest {
    private val s = SafeInternalUrlPolicy
    private fun m(host: String, sub: Boolean = true) = HostMatcher.matches(host, listOf("example.ir"), sub)

    @Test fun hostMatcher() {
        // Spaces, case and a trailing dot are normalised before matching.
        assertTrue(m(" A.Example.IR. "))
        assertFalse(m("a.example.ir", sub = false))
        // A suffix must end at a dot boundary, and blank hosts never match.
        assertFalse(m("badexample.ir"))
        assertFalse(HostMatcher.matches(" ", listOf(" "), true))
    }

    @Test fun logicalPageUrlStripsOnlyTheToken() {
        // begin appends the token after the existing fragment, and logicalPageUrl removes just
        // that part.
        val load = RuntimeRecoveryNavigationTracker().begin(4, "$P#sec", StartupState.Ready)!!.loadUrl
        assertEquals("$P#sec", s.logicalPageUrl(load))
        // A fragment holding only the token is dropped along with the '#'.
        assertEquals(P, s.logicalPageUrl("$P#__beltanex_runtime_recovery=1"))
        assertEquals("$P#a=1", s.logicalPageUrl("$P#a=1"))
    }

    @Test fun safePageAndRecoveryTargetOrder() {
        assertTrue(s.isSafeInternalPage("$SUB/p", cfg))
        for (u in listOf("$PLAIN/p", EXT, "$H/__native/splash.html", null)) {
            assertFalse("$u", s.isSafeInternalPage(u, cfg))
        }
        // recoveryTarget takes the first safe argument, and the base URL when neither is safe.
        assertEquals(P, s.recoveryTarget(P, "$P/2", cfg))
        assertEquals("$P/2", s.recoveryTarget(PLAIN, "$P/2", cfg))
        assertEquals(cfg.baseUrl, s.recoveryTarget(null, PLAIN, cfg))
    }

    @Test fun splashHistoryCleanerOnceAfterMarkPending() {
        val n = NativeSplashHistoryCleaner()
        // Nothing is cleared before markPending; after it the splash URL is skipped, the first
        // other committed URL clears once, and later ones do not.
        val clear = { u: String -> n.shouldClearForCommittedUrl(u, cfg) }
        assertFalse(clear(P))
        n.markPending()
        assertFalse(clear(SPLASH))
        assertTrue(clear(P))
        assertFalse(clear(P))
    }
}
