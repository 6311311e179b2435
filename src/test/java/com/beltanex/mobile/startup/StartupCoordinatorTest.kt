/*
 * Runs StartupCoordinator end to end against one fake that acts as network readiness checker, VPN
 * detector and intranet checker, plus a client that returns a fixed result. Time is simulated:
 * each request adds costMs to a shared clock and each startup delay adds its own length, so the
 * retry budget is spent without sleeping. yields runs the coordinator once and can assert the
 * request count; the recorded timeouts, delays and intranet calls are read afterwards.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.startup.IntranetAccessResult as I
import com.beltanex.mobile.startup.NetworkReadinessResult as N
import com.beltanex.mobile.startup.SupportErrorCode.Companion as C
import com.beltanex.mobile.startup.TransportFailureKind as K
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StartupCoordinatorTest {
    /**
     * The test config with an intranet check URL set.
     */
    private val withIntranet = testConfig("https://intra.ir/")

    private class Fake(
        val result: AppParamsHttpResult, val config: AppConfig = testConfig(), val readiness: N = N.Ready,
        val intranet: I = I.Unavailable, val vpn: Boolean = false, val costMs: Long = 0,
    ) : IntranetAccessChecker(), NetworkReadinessChecker, VpnDetector {
        var now = 0L
        val timeouts = mutableListOf<Int>()
        val delays = mutableListOf<Long>()
        var intranetCalls = 0

        override fun isActive() = vpn
        override suspend fun awaitReady(timeoutMs: Int) = readiness
        // Counts calls so tests can prove the intranet check was skipped.
        override suspend fun check(url: String, timeoutMs: Int) = intranet.also { intranetCalls++ }

        fun yields(expected: StartupState, calls: Int? = null) = apply {
            val client = object : AppParamsClient() {
                // Records the timeout each request was given and advances the clock by the
                // request's cost.
                override suspend fun get(url: String, timeoutMs: Int) = result.also { timeouts += timeoutMs; now += costMs }
            }
            val coordinator = StartupCoordinator(
                config, this, this, client, this, 10, APP_ID, monotonicClock = { now }, startupDelay = { delays += it; now += it },
            )
            assertEquals(expected, runBlocking { coordinator.run() })
            calls?.let { assertEquals(it, timeouts.size) }
        }
    }

    private fun http(status: Int) = AppParamsHttpResult.HttpFailure(status)
    private fun fail(kind: K) = AppParamsHttpResult.TransportFailureResult(TransportFailure(kind, "E"))
    private fun ok(body: String) = AppParamsHttpResult.Success(body)
    private fun blocked(code: SupportErrorCode) = StartupState.Blocked(code)

    @Test
    fun onlyTransientFailuresAreRetriedUpToMaxAttempts() {
        // A 503 and a connect timeout are retried up to the three allowed attempts; a 404 and an
        // unclassified transport failure end after one request.
        Fake(http(503)).yields(blocked(C.appParamsHttp(503)), 3)
        Fake(http(404)).yields(blocked(C.appParamsHttp(404)), 1)
        Fake(fail(K.ConnectTimeout)).yields(blocked(C.CONNECT_TIMEOUT), 3)
        Fake(fail(K.OtherTransportFailure)).yields(blocked(C.OTHER_TRANSPORT_FAILURE), 1)
    }

    @Test
    fun waitsAndRequestsDrawFromOneTimeBudget() {
        val capped = Fake(fail(K.ReadTimeout), testConfig(budgetMs = 1000))
        // With a 1000 ms budget the first request gets all 1000 ms, the 300 ms first wait leaves
        // 700 for the second, and the second wait of 700 ms uses up the rest, so no third request
        // is made although three are allowed.
        assertEquals(listOf(1000, 700), capped.yields(blocked(C.READ_TIMEOUT)).timeouts)
        assertEquals(listOf(300L, 700L), capped.delays)
        val spent = Fake(fail(K.DnsFailure), testConfig("https://intra.ir/", budgetMs = 1000), costMs = 1000)
        // A first request that costs the whole budget ends after one call with its DNS code, and
        // the intranet check never runs.
        assertEquals(0, spent.yields(blocked(C.DNS_FAILURE), 1).intranetCalls)
        // With no budget no request is made and the outcome is the intranet-unavailable code.
        Fake(ok(""), testConfig(budgetMs = 0)).yields(blocked(C.INTRANET_UNAVAILABLE), 0)
    }

    @Test
    fun transportKindsMapToTheirCodes() {
        mapOf(
            K.NetworkUnavailable to C.INTRANET_UNAVAILABLE, K.ConnectionReset to C.CONNECTION_RESET,
            K.ConnectionRefusedOrUnreachable to C.CONNECTION_REFUSED_OR_UNREACHABLE,
        ).forEach { (kind, code) -> Fake(fail(kind)).yields(blocked(code)) }
    }

    @Test
    fun networkStateOutcomes() {
        // An active VPN and an unavailable network each stop startup before any request.
        Fake(ok(""), vpn = true).yields(StartupState.VpnBlocked, 0)
        Fake(ok(""), readiness = N.Unavailable).yields(blocked(C.INTRANET_UNAVAILABLE), 0)
        // An unvalidated network still retries, but reports NETWORK_NOT_VALIDATED instead of the
        // DNS code.
        Fake(fail(K.DnsFailure), readiness = N.NotValidated).yields(blocked(C.NETWORK_NOT_VALIDATED), 3)
        val tls = Fake(fail(K.TlsHandshakeFailure), withIntranet, N.NotValidated)
        // A TLS failure keeps its own code and skips the intranet check even when a URL for it is
        // configured.
        assertEquals(0, tls.yields(blocked(C.TLS_OR_CERTIFICATE_FAILURE)).intranetCalls)
    }

    @Test
    fun intranetCheckTellsServerFaultFromNetworkFault() {
        // When the intranet answers, the failure is put on the server and the config's
        // server-unavailable message is attached; when it does not, the network's code is used.
        Fake(fail(K.DnsFailure), withIntranet, intranet = I.Available)
            .yields(StartupState.Blocked(C.BELTANEX_UNAVAILABLE, withIntranet.serverUnavailableMessage))
        Fake(fail(K.DnsFailure), withIntranet).yields(blocked(C.INTRANET_UNAVAILABLE))
    }

    @Test
    fun successfulResponseIsEvaluated() {
        fun body(version: Int, app: Boolean = true, extra: String = "") =
            ok("""{"AppVersion":"$version","AppIsAcitve":$app,"ServiceIsAcitve":true$extra}""")
        // A remote version equal to the installed 10 gives Ready; an inactive app carries the
        // message from the body, and a newer version with a market link requires an update from
        // that market.
        Fake(body(10)).yields(StartupState.Ready)
        Fake(body(10, false, ""","AppDisabledMessge":"off"""")).yields(StartupState.AppDisabled("off"))
        val link = "https://cafebazaar.ir/app/$APP_ID"
        Fake(body(11, extra = ""","AppDownloadBazaarLink":"$link"""")).yields(
            StartupState.UpdateRequired(listOf(UpdateSource.Market(MarketKind.BAZAAR, link))),
        )
    }
}
