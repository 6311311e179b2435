/*
 * Holds the startup scenarios, from settings loading to the first web page, plus helpers that the
 * other test files share: panel labels, the shows assertion that compares the whole described
 * screen, and press. Each scenario starts the app through withApp and waits for startup to end. It
 * then asserts the panel, the loaded URLs or the WebView history.
 */
package com.beltanex.mobile

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.Button
import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.config.ConfigLoader
import com.beltanex.mobile.stubs.PhoneHost
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

internal const val SPLASH = "file:///android_asset/splash.html"
internal const val EXIT = "خروج"
internal const val RETRY = "تلاش دوباره"
internal const val OFF_MESSAGE = "سرویس تا ساعت ۸ در دسترس نیست"
internal const val SERVICE_OFF =
    """{"AppVersion": "3", "AppIsAcitve": true, "ServiceIsAcitve": false, "AppDisabledMessge": "$OFF_MESSAGE"}"""

/** Asserts the panel on screen; a null [message] leaves the message unchecked. */
internal fun PhoneHost.shows(title: String, message: String?, code: Int, vararg buttons: String) = assertEquals(
    listOfNotNull("panel title: $title", message?.let { "panel message: $it" }, "panel support code: کد پشتیبانی: $code") +
        buttons.map { "panel button: $it" },
    describeScreen().filter { message != null || !it.startsWith("panel message") },
)

/**
 * Clicks the one visible action button with exactly this text; single throws when none or several
 * match, so a missing or duplicated button fails the test.
 */
internal fun MainActivity.press(label: String) =
    listOf(R.id.primaryAction, R.id.secondaryAction, R.id.tertiaryAction, R.id.quaternaryAction)
        .map { findViewById<Button>(it) }
        .single { it.visibility == View.VISIBLE && it.text.toString() == label }
        .performClick()

@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    // The config package must be instrumented for Robolectric to apply the UnreadableConfigLoader
    // shadow to ConfigLoader.
    @Test
    @Config(shadows = [UnreadableConfigLoader::class], instrumentedPackages = ["com.beltanex.mobile.config"])
    fun `1 settings that cannot be read show the configuration panel with Exit only`() = withApp(null) { _, phone ->
        phone.shows("خطای پیکربندی", "پیکربندی برنامه معتبر نیست.", 1001, EXIT)
    }

    @Test
    fun `2 the web app loads only after the splash was visible its minimum time`() = withApp(ACTIVE_PARAMS) { _, phone ->
        val splashVisibleAt = SystemClock.elapsedRealtime()
        assertTrue(phone.awaitStartup())
        assertEquals(listOf(SPLASH, BASE_URL), phone.loadedUrls)
        assertTrue(SystemClock.elapsedRealtime() - splashVisibleAt >= 5_000)
    }

    @Test
    fun `3 startup ends on baseUrl with the splash history cleared`() = withApp(ACTIVE_PARAMS) { controller, phone ->
        assertTrue(phone.awaitStartup())
        val webView = shadowOf(controller.get().findViewById<WebView>(R.id.webView))
        assertEquals(BASE_URL, webView.lastLoadedUrl)
        assertFalse(phone.panelShown())
        // Clearing history once baseUrl is reached leaves the splash out of the Back stack.
        assertTrue(webView.wasClearHistoryCalled())
    }

    @Test
    fun `4 a VPN blocks startup and Retry with it off reaches the web app`() {
        // The VPN network is in place before withApp builds the activity, so the very first check
        // sees it.
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val vpn = ShadowNetwork.newInstance(77)
        connectivity.addNetwork(
            vpn,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        connectivity.setNetworkCapabilities(vpn, capabilities)
        withApp(ACTIVE_PARAMS) { controller, phone ->
            phone.handlePageLoads()
            // Lets the VPN monitor take its first look too, so only Retry can restart the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            phone.shows("فیلترشکن فعال است", null, 1101, RETRY, EXIT)
            connectivity.removeNetwork(vpn)
            controller.get().press(RETRY)
            assertTrue(phone.awaitStartup())
            // With the VPN gone, the rerun checks end on baseUrl with no panel.
            assertEquals(BASE_URL, phone.loadedUrls.last())
            assertFalse(phone.panelShown())
        }
    }

    @Test
    fun `4 no server gives the classified transport failure`() = withApp(null) { _, phone ->
        assertTrue(phone.awaitStartup())
        // With no server at all, the transport failure is expected as code 1208 with Retry and
        // Exit.
        phone.shows("ارتباط با سامانه برقرار نیست", null, 1208, RETRY, EXIT)
    }

    @Test
    fun `18 a runtime panel is back after recreation`() = withApp(ACTIVE_PARAMS) { controller, phone ->
        assertTrue(phone.awaitStartup())
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        // A renderer crash after startup raises the runtime panel with code 1502.
        shadowOf(webView).webViewClient.onRenderProcessGone(webView, RendererCrash())
        phone.shows("نمایش صفحه متوقف شد", null, 1502, RETRY, EXIT)
        controller.recreate()
        // Restored with its code; the VPN monitor's first "no VPN" then starts its recovery.
        PhoneHost(controller.get()).shows("در حال بررسی اتصال", null, 1502, EXIT)
    }

    @Test
    fun `18 recreated while the checks run, startup starts over and reaches the web app`() = withApp(ACTIVE_PARAMS) { controller, splash ->
        splash.handlePageLoads()
        controller.recreate()
        val phone = PhoneHost(controller.get())
        assertTrue(phone.awaitStartup())
        // The new activity loads the splash and then baseUrl, so startup ran again from its start.
        assertEquals(listOf(SPLASH, BASE_URL), phone.loadedUrls)
    }
}

/** Stands in for a settings file that can't be read. */
@Implements(ConfigLoader::class)
class UnreadableConfigLoader {
    /**
     * Every load throws IOException, which the app must show as configuration error 1001 with Exit
     * only.
     */
    @Implementation
    fun load(): AppConfig = throw IOException("app-config.json can't be read")
}

/**
 * Renderer-gone detail that reports a crash at priority 0.
 */
class RendererCrash : RenderProcessGoneDetail() {
    override fun didCrash() = true

    override fun rendererPriorityAtExit() = 0
}
