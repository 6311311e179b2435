// Starts the app as a phone would, against the city server's stand-in, and prints what the screen
// shows once the startup checks end. Run by `bash stubs/start [PARAMS_FILE]`. Its name matches none
// of surefire's default test patterns, so `mvn test` does not run it.
package com.beltanex.mobile.stubs

import com.beltanex.mobile.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val params = File(System.getProperty("city.params") ?: "stubs/app-params.json")
        println("city: params file ${params.absolutePath}")
        val city = CityServerStub(params).start()
        try {
            PhoneHost.useValidatedNetwork()
            val phone = PhoneHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            val ended = phone.runUntil(STARTUP_TIMEOUT_MS) {
                phone.visibleButtons().isNotEmpty() ||
                    phone.loadedUrls.any { !it.startsWith("file:///android_asset/") }
            }
            // Loads that follow the first one, such as the main page after a remote splash.
            phone.runUntil(FOLLOW_ON_MS) { false }
            if (!ended) println("screen: startup checks did not end within $STARTUP_TIMEOUT_MS ms")
            phone.describeScreen().forEach { println("screen: $it") }
        } finally {
            city.stop()
        }
    }

    private companion object {
        const val STARTUP_TIMEOUT_MS = 40_000L
        const val FOLLOW_ON_MS = 1_500L
    }
}
