/*
 * Covers what the WebView does for the page once the app runs: link routing, file inputs, location
 * prompts, downloads and pull-to-refresh. Most tests drive MainActivity's shadow WebView client,
 * chrome client and download listener. The chooser and location coordinators are also built alone
 * on a bare ComponentActivity, to reach the disabled chooser and a location-enabled config.
 * Helpers here supply requests, a chooser, the parseResult Robolectric lacks and a looper loop
 * that leaves page loads pending.
 */
package com.beltanex.mobile

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.stubs.PhoneHost
import com.beltanex.mobile.webview.FileChooserCoordinator
import com.beltanex.mobile.webview.GeolocationPermissionCoordinator
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

internal fun MainActivity.web(): WebView = findViewById(R.id.webView)

/**
 * Startup must end on a page, not on a panel.
 */
internal fun PhoneHost.awaitReady() = assertTrue(awaitStartup() && !panelShown())

/**
 * Keeps the last four characters of the support-code line, which is the code itself when it has
 * four digits.
 */
internal fun PhoneHost.supportCode() = describeScreen().single { it.startsWith("panel support code") }.takeLast(4)

/** Runs the main looper without firing page loads (PhoneHost's runUntil would). */
internal fun idleUntil(condition: () -> Boolean): Boolean {
    // Sets a 15-second wall-clock deadline; each pass sleeps 10 ms and then advances the looper 10
    // ms, so real time and looper time move together.
    val end = System.nanoTime() + 15_000_000_000
    while (!condition()) {
        if (System.nanoTime() > end) return false
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    return true
}

/**
 * A main-frame GET for the given URL, with a gesture, no redirect and no headers.
 */
internal class Req(private val url: String) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * A single-file chooser for any type whose intent is ACTION_GET_CONTENT.
 */
private class Picker : FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("*/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
}

/** The WebView provider's parseResult, which Robolectric lacks: a picked content Uri, else null. */
@Implements(FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun linksLoadInsideOpenOutsideAreBlockedOrRetry() = withApp(ACTIVE_PARAMS) { controller, phone ->
        phone.awaitReady()
        val activity = controller.get()
        val web = activity.web()
        // false lets the WebView load the URL itself; true means the app opened it elsewhere or
        // dropped it.
        fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Req(url))
        assertFalse(route(BASE_URL + "news"))
        // A foreign https host and a tel: number are both handed out as ACTION_VIEW on the same
        // URL.
        for (url in listOf("https://cafebazaar.ir/app/x", "tel:+988631234")) {
            assertTrue(route(url))
            val opened = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        }
        // An ftp URL, even on the internal host, is claimed but starts nothing.
        assertTrue(route("ftp://beltanex.arak.example/f"))
        assertNull(app.nextStartedActivity)
        web.loadUrl(BASE_URL + "news") // the WebView loads the internal link itself
        phone.handlePageLoads()
        // The retry scheme is consumed and makes the app load baseUrl again.
        assertTrue(route("beltanex://retry"))
        assertTrue(phone.runUntil(15_000) { phone.loadedUrls.last() == BASE_URL })
        // Makes startActivity throw ActivityNotFoundException when nothing resolves, so the geo:
        // link reaches the toast path.
        app.checkActivities(true)
        assertTrue(route("geo:0,0?q=arak"))
        assertEquals("برنامه‌ای برای باز کردن این نشانی پیدا نشد.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileInputOpensChooserAndReturnsThePick() = withApp(ACTIVE_PARAMS) { controller, _ ->
        val activity = controller.get()
        val picks = mutableListOf<Array<Uri>?>()
        val chrome = shadowOf(activity.web()).webChromeClient
        assertTrue(chrome.onShowFileChooser(activity.web(), ValueCallback { picks += it }, Picker()))
        // The chooser goes through the activity-result API, so it shows up as an activity started
        // for a result.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val file = Uri.parse("content://media/external/file/7")
        // The result reaches the registered launcher, whose handler answers the page once with the
        // picked Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picks.single())
        app.checkActivities(true) // no app can pick a file: the page is answered once, with null
        assertTrue(chrome.onShowFileChooser(activity.web(), ValueCallback { picks += it }, Picker()))
        // After the first pick only one more answer arrives: the null from clear.
        assertEquals(listOf(null), picks.drop(1))

        // A bare ComponentActivity that is only created can register the launcher; with enabled
        // false, show returns false, leaves the callback unanswered and launches nothing.
        val other = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val untouched = mutableListOf<Array<Uri>?>()
        assertFalse(FileChooserCoordinator(other).show(ValueCallback { untouched += it }, Picker(), enabled = false))
        assertTrue(untouched.isEmpty())
        assertNull(shadowOf(other).nextStartedActivityForResult)
    }

    @Test
    fun locationGoesOnlyToTrustedOriginsAfterPermission() {
        val answers = mutableListOf<Triple<String, Boolean, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += Triple(origin, allow, retain) }
        val stranger = "https://evil.example"
        // Under MainActivity's default config an unknown origin is refused at once, with no
        // retain.
        withApp(ACTIVE_PARAMS) { controller, _ ->
            shadowOf(controller.get().web()).webChromeClient.onGeolocationPermissionsShowPrompt(stranger, callback)
        }
        assertEquals(listOf(Triple(stranger, false, false)), answers)
        answers.clear()

        // The config shipped in the app's assets, with geolocation switched on so the origin and
        // permission checks decide.
        val shipped = AppConfig.fromJson(File("src/main/assets/app-config.json").readText())
        val config = shipped.copy(webView = shipped.webView.copy(geolocationEnabled = true))
        val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        // Built while the activity is only created, since registering a launcher once the activity
        // is STARTED throws.
        val geolocation = GeolocationPermissionCoordinator(host.get(), config)
        val activity = host.start().resume().get()
        val trusted = "https://beltanex.arak.example"
        geolocation.onPrompt(trusted, callback)
        // No location permission is held yet, so fine and coarse are asked for together and the
        // page waits for the result.
        val request = shadowOf(activity).lastRequestedPermission
        val both = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertArrayEquals(both, request.requestedPermissions)
        assertTrue(answers.isEmpty())
        // Only coarse is granted and the result reports fine as denied; one granted entry is
        // enough to allow the page.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION) // approximate only
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED),
        )
        geolocation.onPrompt(trusted, callback) // granted already: answered without asking again
        // An untrusted origin is refused even though a location permission is now held.
        geolocation.onPrompt(stranger, callback)
        val allowed = Triple(trusted, true, false)
        assertEquals(listOf(allowed, allowed, Triple(stranger, false, false)), answers)
    }

    @Test
    fun downloadsGoToDownloadManagerUnderASafeName() = withApp(ACTIVE_PARAMS) { controller, _ ->
        val activity = controller.get()
        val url = BASE_URL + "files/report"
        // The cookie stored for the URL and the page's user agent must be copied onto the
        // DownloadManager request.
        CookieManager.getInstance().setCookie(url, "sid=42")
        val listener = shadowOf(activity.web()).downloadListener
        listener.onDownloadStart(url, "Beltanex/1", "attachment; filename=\"a:b?.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        // From a:b?.pdf in Content-Disposition, the colon becomes an underscore and the question
        // mark is dropped.
        assertEquals("a_b.pdf", request.title)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("Cookie" to "sid=42", "User-Agent" to "Beltanex/1"), headers)

        // A javascript: URL is refused with a toast and queues no second request.
        listener.onDownloadStart("javascript:alert(1)", "Beltanex/1", null, null, 0)
        assertEquals("نشانی دانلود معتبر نیست.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun pullingDownReloadsThePage() = withApp(ACTIVE_PARAMS) { controller, phone ->
        phone.awaitReady()
        val activity = controller.get()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val start = SystemClock.uptimeMillis()
        // Down at y 10, moves to 80 and 600, then up: a pull long enough for SwipeRefreshLayout to
        // start refreshing.
        val drag = listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_MOVE to 600f)
        for ((action, y) in drag + (MotionEvent.ACTION_UP to 600f)) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(start, start, action, 100f, y, 0))
        }
        assertTrue(refresh.isRefreshing)
        // The spinner's animation end (from a draw pass, which Robolectric never runs) calls onRefresh.
        val spinner = (0 until refresh.childCount).map(refresh::getChildAt).single { it !is WebView }
        // onAnimationEnd is protected on View, so it is invoked by reflection, and exactly one
        // reload must follow.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)
    }
}
