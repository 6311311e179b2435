/*
 * Checks SupportErrorCode lookup and how SupportErrorPresenter turns a code and an optional server
 * message into text, retry permission and title.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.startup.SupportErrorCode.Companion as C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportErrorPresenterTest {
    private fun present(code: SupportErrorCode, override: String? = null) = SupportErrorPresenter.present(code, override)

    @Test
    fun fromCodeFindsEveryStableCodeAndDerivedHttpCodes() {
        // Companion properties are stored as static fields of the outer class, so reflection finds
        // every declared code; isAccessible is needed because those fields are private.
        val stable = SupportErrorCode::class.java.declaredFields
            .filter { it.type == SupportErrorCode::class.java }
            .map { it.isAccessible = true; it.get(null) as SupportErrorCode }
        // Guards against the reflection quietly finding nothing.
        assertTrue(stable.size > 30)
        stable.forEach { assertEquals(it, C.fromCode(it.code)) }
        // Derived codes are 120000 plus the status for the params request and 150000 plus the
        // status for the web view; 120600 lies outside the status range and gives null.
        assertEquals(SupportErrorCode(120_404, "app-params-http-404"), C.fromCode(120_404))
        assertEquals(SupportErrorCode(150_503, "webview-http-503"), C.fromCode(150_503))
        assertNull(C.fromCode(120_600))
    }

    @Test
    fun overrideMessageRules() {
        assertEquals("x", present(C.DNS_FAILURE, "x").citizenMessage)
        // A blank override falls back to the default message, except for the three codes below,
        // which show it as given.
        assertEquals(present(C.DNS_FAILURE).citizenMessage, present(C.DNS_FAILURE, " ").citizenMessage)
        for (code in listOf(C.BELTANEX_UNAVAILABLE, C.APP_DISABLED, C.SERVICE_DISABLED)) {
            assertEquals(" ", present(code, " ").citizenMessage)
        }
    }

    @Test
    fun retryIsOffOnlyWhereSet() {
        val noRetry = listOf(C.INVALID_LOCAL_CONFIG, C.APP_DISABLED, C.SERVICE_DISABLED, C.UPDATE_REQUIRED, C.APK_VALIDATION_FAILED)
        // Five codes forbid retry, while a missing update source still allows it.
        assertEquals(noRetry.map { false } + true, (noRetry + C.NO_VALID_UPDATE_SOURCE).map { present(it).retryAllowed })
    }

    @Test
    fun httpStatusCodesGetStatusSpecificTitles() {
        assertEquals(
            listOf("دسترسی برنامه مجاز نیست", "سرویس برنامه پیدا نشد", "سامانه موقتاً در دسترس نیست", present(C.CONNECTION_RESET).title),
            listOf(C.appParamsHttp(403), C.webViewHttp(404), C.appParamsHttp(503), C.appParamsHttp(501)).map { present(it).title },
        )
    }
}
