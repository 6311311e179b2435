/*
 * Exercises the tracker that tags a recovery reload with a generation token in the URL fragment,
 * lets it start only for the matching generation and exact URL, and lets it complete once, plus
 * the stateless policy and the restorer that rebuilds recovery state from saved values. The
 * helpers build a RuntimeRecovering state of generation 7 for page P.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.rulefixture.*
import org.junit.Assert.*
import org.junit.Test

class RuntimeRecoveryNavigationTest {
    private val t = RuntimeRecoveryNavigationTracker()
    private val ready = StartupState.Ready
    private fun rec(gen: Long = 7, url: String = P) = StartupState.RuntimeRecovering(
        gen, url, RuntimeRecoveryState(SupportErrorCode.WEBVIEW_TIMEOUT, P, null, null, true, gen))
    private fun can(u: String?, s: StartupState = rec()) = t.canComplete(s, u, cfg)
    private fun fails(u: String?, s: StartupState = rec()) = t.isActiveNavigationFailure(s, u, cfg)
    /**
     * Begins generation 7 from Ready, marks it started with the exact tokenized URL and returns
     * that URL.
     */
    private fun started() = t.begin(7, P, ready)!!.loadUrl.also { t.markStarted(rec(), it) }

    @Test fun beginTokenizesNeverReplaces() {
        // begin refuses while a recovery state is already active.
        assertNull(t.begin(7, P, rec()))
        val first = t.begin(7, P, ready)!!
        // Without a fragment the token becomes the fragment; with one, as in the encoded case, it
        // is appended after "&" and existing escapes are left as they are.
        assertEquals("$P#__beltanex_runtime_recovery=7", first.loadUrl)
        // A second begin returns the same pending navigation instead of replacing it.
        assertSame(first, t.begin(8, "$P/2", ready))
        val encoded = RuntimeRecoveryNavigationTracker().begin(9, "$P?q=a%26b#x%20y", ready)!!.loadUrl
        assertEquals("$P?q=a%26b#x%20y&__beltanex_runtime_recovery=9", encoded)
    }

    @Test fun startOnlyForCurrentGenerationAndExactUrl() {
        val load = t.begin(7, P, ready)!!.loadUrl
        // The wrong generation and the bare untokenized URL are both ignored, so completion stays
        // impossible until the exact match.
        t.markStarted(rec(gen = 6), load)
        t.markStarted(rec(), P)
        assertFalse(can(load))
        t.markStarted(rec(), load)
        assertTrue(can(load))
    }

    @Test fun completesForTokenOrTrustedCommitNotBareUrl() {
        val load = started()
        for (u in listOf(P, EXT)) assertFalse(u, can(u))
        assertFalse(can(load, rec(gen = 8)))
        // Another internal page URL completes the started navigation; after that it is consumed
        // and the token URL no longer completes it.
        assertTrue(t.completeIfAllowed(rec(), "$P/next", cfg))
        assertFalse(can(load))
    }

    @Test fun policyNeedsSafeRequestedUrlOfState() {
        for ((req, s) in listOf(EXT to rec(url = EXT), P to rec(url = "$P/x"))) {
            val n = PendingRecoveryNavigation(7, req, "$req#t")
            // The state's requested URL must be internal and equal to the pending navigation's
            // requested URL; an external one or a different page fails.
            assertFalse(RuntimeRecoveryNavigationPolicy.canComplete(n, n.loadUrl, s, n.loadUrl, cfg))
        }
    }

    @Test fun failureCountsAfterStartUntilInvalidated() {
        assertFalse(fails(t.begin(7, P, ready)!!.loadUrl))
        val load = started()
        // After start, the token URL and an internal redirect target count as failures of the
        // active navigation; the bare page and the external site do not.
        for (u in listOf(load, "$P/redirect")) assertTrue(u, fails(u))
        for (u in listOf(P, EXT)) assertFalse(u, fails(u))
        assertFalse(fails(load, rec(gen = 8)))
        t.invalidate()
        assertFalse(fails(load))
    }

    @Test fun restorerFallbackAndUrlCleaning() {
        // The unknown code 42 falls back to 1201, the plain-http URL is dropped to null, and the
        // token is stripped from the second URL.
        val r = RuntimeRecoveryStateRestorer.restore(42, "$PLAIN/p", "$P#__beltanex_runtime_recovery=3", 43, 9, cfg)
        assertEquals(RuntimeRecoveryState(SupportErrorCode(1201, "app-params-transport"), null, P, null, true, 9), r)
        val known = RuntimeRecoveryStateRestorer.restore(1_506, P, null, null, 9, cfg)
        assertEquals(SupportErrorCode.WEBVIEW_TIMEOUT, known.code)
    }
}
