/*
 * Drives AppParamsEvaluator directly with already validated parameters, against an installed
 * version code of 10 and a configured version name of 1.2.3. Each case offers one acceptable
 * market source and one plain-http direct APK source, so an update decision shows which sources
 * survive filtering.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.startup.RemoteAppVersion.VersionCode
import com.beltanex.mobile.startup.StartupDecision.Continue
import com.beltanex.mobile.startup.StartupDecision.UpdateRequired
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppParamsEvaluatorTest {
    /**
     * Passes validation: https and the test application id in the path.
     */
    private val good = UpdateSource.Market(MarketKind.MYKET, "https://myket.ir/app/$APP_ID")
    /**
     * Fails validation because it is plain http.
     */
    private val bad = UpdateSource.DirectApk("http://dl.internal.ir/a.apk")

    private fun eval(
        version: RemoteAppVersion, app: Boolean = true, service: Boolean = true, message: String = " ",
        sources: List<UpdateSource> = listOf(good, bad), versionName: String = "1.2.3",
    ) = AppParamsEvaluator.evaluate(
        ValidatedAppParams(version, app, service, message, sources), 10, testConfig().copy(versionName = versionName), APP_ID,
    )

    /**
     * Parsing must succeed here; the !! throws on an unparseable version.
     */
    private fun sem(value: String) = RemoteAppVersion.Semantic(SemanticVersion.parse(value)!!)

    @Test
    fun appDisabledWinsOverServiceDisabledAndBlankMessagesFallBack() {
        // With both flags false the app-disabled outcome takes precedence; a blank message yields
        // a non-blank default that differs between the two outcomes, while "m" is passed through
        // unchanged.
        val app = eval(VersionCode(11), app = false, service = false) as StartupDecision.AppDisabled
        val service = eval(VersionCode(11), service = false) as StartupDecision.ServiceDisabled
        assertTrue(app.message.isNotBlank() && service.message.isNotBlank() && app.message != service.message)
        assertEquals(StartupDecision.ServiceDisabled("m"), eval(VersionCode(11), service = false, message = "m"))
    }

    @Test
    fun newerVersionNeedsUpdateFromValidSources() {
        assertEquals(UpdateRequired(listOf(good)), eval(VersionCode(11)))
        assertEquals(Continue, eval(VersionCode(10)))
        assertEquals(UpdateRequired(listOf(good)), eval(sem("1.2.4")))
        assertEquals(Continue, eval(sem("1.2.3")))
        // Remote 9.0.0 against a local name "dev" that is not a semantic version leads to Continue
        // rather than an update.
        assertEquals(Continue, eval(sem("9.0.0"), versionName = "dev"))
        // When no offered source is valid the update cannot proceed, so the result is Blocked with
        // that code.
        assertEquals(StartupDecision.Blocked(SupportErrorCode.NO_VALID_UPDATE_SOURCE), eval(VersionCode(11), sources = listOf(bad)))
    }
}
