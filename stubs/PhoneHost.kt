// The part of a phone that Robolectric lacks and the app's startup needs: a validated network, a
// WebView that reports its page loads, and time that passes on the main looper while real threads
// (the app-params request) run. For AppRun and for tests.
package com.beltanex.mobile.stubs

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.beltanex.mobile.R
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Drives one activity's screen (the ids of activity_main.xml):
 *
 *     PhoneHost.useValidatedNetwork()                    // before the activity is created
 *     val phone = PhoneHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())
 *     phone.runUntil(30_000) { phone.visibleButtons().isNotEmpty() }
 *     phone.describeScreen().forEach(::println)
 */
class PhoneHost(private val activity: Activity) {
    private val webView: WebView = view(R.id.webView)
    private val loaded = mutableListOf<String>()
    private var lastSeen: String? = null

    /** Every URL the WebView was told to load, in order, as far as [handlePageLoads] has seen. */
    val loadedUrls: List<String> get() = loaded.toList()

    /**
     * Until [condition] holds or [timeoutMs] of real time ends, alternates 10 ms of real sleep with
     * 10 ms of the main looper's fake clock, handling new page loads on each pass. Returns whether
     * [condition] held.
     */
    fun runUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            handlePageLoads()
            if (condition()) return true
            if (System.nanoTime() >= end) return false
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * If the WebView was told to load a URL since the last call, records it and, for an http(s) or
     * file URL, calls its client's onPageStarted, onPageCommitVisible and onPageFinished as a real
     * WebView would when the page loads, and keeps it in the history. Other schemes (tel:,
     * beltanex:, javascript:, ...) are only recorded. Seen by polling the last loaded URL, so loading
     * the same URL twice in a row between two calls counts once.
     */
    fun handlePageLoads() {
        val shadow = shadowOf(webView)
        val url = shadow.lastLoadedUrl ?: return
        if (url == lastSeen) return
        lastSeen = url
        loaded += url
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme !in setOf("http", "https", "file")) return
        val client = shadow.webViewClient ?: return
        client.onPageStarted(webView, url, null)
        client.onPageCommitVisible(webView, url)
        client.onPageFinished(webView, url)
        // The loaded page stays in the WebView's history (what saveState writes and canGoBack reads).
        shadow.pushEntryToHistory(url)
    }

    fun panelShown(): Boolean = shown(R.id.blockingPanel)

    /** Labels of the blocking panel's visible buttons, in order; empty when the panel is hidden. */
    fun visibleButtons(): List<String> =
        if (!panelShown()) {
            emptyList()
        } else {
            BUTTONS.filter(::shown).map(::text)
        }

    /** What the screen shows: the blocking panel's texts and buttons, else the loaded URLs. */
    fun describeScreen(): List<String> =
        if (panelShown()) {
            listOf(
                "panel title: ${text(R.id.blockingTitle)}",
                "panel message: ${text(R.id.blockingMessage)}",
            ) + listOfNotNull(
                if (shown(R.id.supportCode)) "panel support code: ${text(R.id.supportCode)}" else null,
            ) + visibleButtons().map { "panel button: $it" }
        } else {
            loaded.map { "web view loaded: $it" }.ifEmpty { listOf("web view loaded nothing") }
        }

    private fun shown(id: Int): Boolean = view<View>(id).visibility == View.VISIBLE

    private fun text(id: Int): String = view<TextView>(id).text.toString()

    private fun <T : View> view(id: Int): T = checkNotNull(activity.findViewById(id)) { "no view $id" }

    companion object {
        private val BUTTONS = listOf(
            R.id.primaryAction,
            R.id.secondaryAction,
            R.id.tertiaryAction,
            R.id.quaternaryAction,
        )

        /**
         * Gives the active network INTERNET and VALIDATED, as a phone on a working network has.
         * Call before the activity is created: its startup checks run inside onCreate.
         */
        fun useValidatedNetwork(context: Context = RuntimeEnvironment.getApplication()) {
            val connectivity = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
            val network = checkNotNull(connectivity.activeNetwork) { "Robolectric has no active network" }
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        }
    }
}
