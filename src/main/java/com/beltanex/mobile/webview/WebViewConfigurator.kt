/*
 * Applies AppConfig to a WebView in one pass: it sets cookie policy, attaches the navigation and
 * chrome clients, applies settings, and routes downloads to DownloadHandler.
 */
package com.beltanex.mobile.webview

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.beltanex.mobile.config.AppConfig

internal class WebViewConfigurator(private val config: AppConfig) {
    @SuppressLint("SetJavaScriptEnabled")
    fun configure(
        webView: WebView,
        client: BeltanexWebViewClient,
        chromeClient: BeltanexWebChromeClient,
        downloads: DownloadHandler,
    ) {
        // This is a static, process-wide switch, so it turns off debugging for every WebView in
        // the app.
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().apply {
            setAcceptCookie(config.webView.cookiesEnabled)
            // Third-party cookie acceptance is set per WebView, so each new WebView needs this
            // call.
            setAcceptThirdPartyCookies(
                webView,
                config.webView.thirdPartyCookiesEnabled,
            )
        }
        webView.webViewClient = client
        webView.webChromeClient = chromeClient
        webView.settings.apply {
            javaScriptEnabled = config.webView.javaScriptEnabled
            domStorageEnabled = true
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = config.webView.fileChooserEnabled
            // HTTPS pages may not load any HTTP subresource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = config.webView.multipleWindowsEnabled
            setSupportMultipleWindows(config.webView.multipleWindowsEnabled)
            mediaPlaybackRequiresUserGesture = true
            // trim drops the joining space when the suffix is blank.
            userAgentString = "$userAgentString ${config.webView.userAgentSuffix}".trim()
            safeBrowsingEnabled = config.webView.safeBrowsingEnabled
        }
        // The content length argument is discarded.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            downloads.download(url, userAgent, contentDisposition, mimetype)
        }
    }
}
