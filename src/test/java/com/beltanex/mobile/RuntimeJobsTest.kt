/*
 * Drives failures that happen after the web app is running. The tests call the shadow WebView
 * client and the shadow ConnectivityManager's callbacks directly and read the screen through
 * PhoneHost. Page errors and renderer loss raise the runtime panel with a support code, and Retry
 * reloads the failed page under a recovery token. A VPN that appears mid-session blocks until it
 * is lost, and Back exits at once only from a panel.
 */
package com.beltanex.mobile

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.Button
import com.beltanex.mobile.stubs.PhoneHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

private class HostLookupFailed : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
}

private class RendererGone : RenderProcessGoneDetail() {
    override fun didCrash() = true
    override fun rendererPriorityAtExit() = 0
}

private val RETRY_EXIT = listOf("تلاش دوباره", "خروج")

@RunWith(RobolectricTestRunner::class)
class RuntimeJobsTest {
    /** Fails the news page's main frame with a host lookup error and waits for the diagnosed panel. */
    private fun failNewsPage(activity: MainActivity, phone: PhoneHost) {
        val web = activity.web()
        shadowOf(web).webViewClient.onReceivedError(web, Req(BASE_URL + "news"), HostLookupFailed())
        // Right after the error only Exit shows; Retry joins it once diagnosis ends, which may
        // take up to runUntil's 15_000 limit.
        assertEquals(listOf("خروج"), phone.visibleButtons())
        assertTrue(phone.runUntil(15_000) { phone.visibleButtons() == RETRY_EXIT })
    }

    @Test
    fun pageFailuresShowTheRuntimePanel() = withApp(ACTIVE_PARAMS) { controller, phone ->
        phone.awaitReady()
        failNewsPage(controller.get(), phone)
        // A host lookup failure is expected as code 1505; a later renderer crash replaces it with
        // 1502 and keeps Retry and Exit.
        assertEquals("1505", phone.supportCode())
        val web = controller.get().web()
        shadowOf(web).webViewClient.onRenderProcessGone(web, RendererGone())
        assertEquals("1502", phone.supportCode())
        assertEquals(RETRY_EXIT, phone.visibleButtons())
    }

    @Test
    fun retryReloadsTheFailedPageAndOnlyItsCommitReturns() = withApp(ACTIVE_PARAMS) { controller, phone ->
        phone.awaitReady()
        val activity = controller.get()
        val web = activity.web()
        failNewsPage(activity, phone)
        activity.findViewById<Button>(R.id.primaryAction).performClick()
        // idleUntil keeps the reload pending, so the test can check that Retry loaded the news URL
        // itself with the recovery token in its fragment.
        assertTrue(idleUntil { shadowOf(web).lastLoadedUrl.startsWith(BASE_URL + "news#__beltanex_runtime_recovery=") })
        // A commit reported for another page leaves the panel up; only when handlePageLoads
        // completes the pending load does the panel go and the WebView show.
        shadowOf(web).webViewClient.onPageCommitVisible(web, BASE_URL + "other")
        assertTrue(phone.panelShown())
        phone.handlePageLoads()
        assertFalse(phone.panelShown())
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun vpnWhileRunningBlocksAndItsEndResumes() = withApp(ACTIVE_PARAMS) { controller, phone ->
        phone.awaitReady()
        val connectivity = shadowOf(controller.get().getSystemService(ConnectivityManager::class.java))
        val vpn = ShadowNetwork.newInstance(77)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED,
        )
        connectivity.addNetwork(vpn, info)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        connectivity.setNetworkCapabilities(vpn, capabilities)
        // Each registered callback is told that the VPN is available, which must raise code 1101
        // with Retry and Exit within 5_000.
        connectivity.networkCallbacks.forEach { it.onAvailable(vpn) }
        assertTrue(phone.runUntil(5_000) { phone.visibleButtons() == RETRY_EXIT })
        assertEquals("1101", phone.supportCode())

        connectivity.removeNetwork(vpn)
        connectivity.networkCallbacks.forEach { it.onLost(vpn) }
        assertTrue(phone.runUntil(15_000) { !phone.panelShown() })
        // After the loss the app reloads baseUrl under the recovery token rather than the page
        // that was showing.
        assertTrue(phone.loadedUrls.last().startsWith(BASE_URL + "#__beltanex_runtime_recovery="))
    }

    @Test
    fun backExitsOnPanelsElseNeedsASecondPress() = withApp(ACTIVE_PARAMS) { controller, phone ->
        phone.awaitReady()
        val activity = controller.get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("برای خروج دوباره فشار دهید", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The second press still finishes the activity after 1_500 ms of looper time, so the
        // double-press window is longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // A fresh activity that a renderer crash has put on a panel finishes on a single Back
        // press.
        val blocked = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = PhoneHost(blocked).apply { awaitReady() }
        shadowOf(blocked.web()).webViewClient.onRenderProcessGone(blocked.web(), RendererGone())
        assertTrue(host.panelShown())
        blocked.onBackPressedDispatcher.onBackPressed()
        assertTrue(blocked.isFinishing)
    }
}
