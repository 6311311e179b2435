package com.beltanex.mobile

import com.beltanex.mobile.stubs.CityServerStub
import com.beltanex.mobile.stubs.PhoneHost
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The app params of the shipped stubs/app-params.json (app and service active, this version). */
internal const val ACTIVE_PARAMS = """{"AppVersion": "3", "AppIsAcitve": true, "ServiceIsAcitve": true}"""

internal const val BASE_URL = "https://beltanex.arak.example/"

/**
 * Starts the app as a phone does, on a validated network, against the city server's stand-in
 * answering [params] (null: no server at all), runs [body] and stops the stand-in.
 */
internal fun withApp(params: String?, body: (ActivityController<MainActivity>, PhoneHost) -> Unit) {
    val city = params?.let {
        val file = File.createTempFile("app-params", ".json").apply { writeText(it); deleteOnExit() }
        CityServerStub(file).start()
    }
    try {
        PhoneHost.useValidatedNetwork()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        body(controller, PhoneHost(controller.get()))
    } finally {
        city?.stop()
    }
}

/** Runs until the startup checks end: a panel with buttons, or a page other than the local splash. */
internal fun PhoneHost.awaitStartup(): Boolean =
    runUntil(30_000) { visibleButtons().isNotEmpty() || loadedUrls.any { !it.startsWith("file:") } }
