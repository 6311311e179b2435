/*
 * Tests the gate that makes a waiter stay until the local splash page has been visible for a
 * minimum time, using a fake clock and a delay function that only records its argument, so nothing
 * sleeps. In the first test the mark comes at 1000, the waiter resumes at 1600 and records the
 * 4400 ms still owed out of 5000; a later wait at 6000 owes nothing and records nothing.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.rulefixture.*
import com.beltanex.mobile.startup.HtmlSplashVisibilityGate.Companion.isLocalSplashUrl
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test

class HtmlSplashVisibilityGateTest {
    private var now = 0L
    private val delays = mutableListOf<Long>()
    private val gate = HtmlSplashVisibilityGate({ now }, { delays.add(it) })
    private fun mark(u: String) = gate.markVisibleIfLocalSplash(u, cfg)
    private fun CoroutineScope.awaiting() =
        launch(start = CoroutineStart.UNDISPATCHED) { gate.awaitMinimumVisibleDuration(cfg) }

    @Test fun awaitSuspendsUntilMarkedThenDelaysRemainder() = runBlocking {
        val job = awaiting()
        assertFalse(mark(P))
        assertTrue(job.isActive)
        now = 1_000
        assertTrue(mark(SPLASH))
        now = 1_600
        job.join()
        now = 6_000
        gate.awaitMinimumVisibleDuration(cfg)
        assertEquals(listOf(4_400L), delays)
    }

    @Test fun resetForgetsTheMark() = runBlocking {
        mark(SPLASH)
        // After reset the earlier mark no longer counts; the new mark at 1000 is seen with the
        // clock still at 1000, so the full 5000 ms is owed.
        gate.reset()
        val job = awaiting()
        assertTrue(job.isActive)
        now = 1_000
        mark(SPLASH)
        job.join()
        assertEquals(listOf(5_000L), delays)
    }

    @Test fun localSplashUrls() {
        val n = "/__native/splash.html"
        // Only the local asset and the native path on the exact https base host count; other
        // assets, http, subdomains, other paths and null do not.
        for (u in listOf(SPLASH, "$H$n")) assertTrue(u, isLocalSplashUrl(u, cfg))
        for (u in listOf("file:///android_asset/x.html", "$PLAIN$n", "$SUB$n", "$H/splash.html", null)) {
            assertFalse("$u", isLocalSplashUrl(u, cfg))
        }
    }
}
