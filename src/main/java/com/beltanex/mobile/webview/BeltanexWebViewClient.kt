/*
 * Turns WebView navigation and load events into app callbacks. Every URL load in either
 * shouldOverrideUrlLoading overload passes through route, which follows the UrlPolicy decision.
 * Page lifecycle events are forwarded unchanged. Main-frame network and HTTP failures, SSL errors
 * and renderer crashes are reported as SupportErrorCode values, while subresource failures are
 * ignored.
 */
package com.beltanex.mobile.webview

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.startup.SupportErrorCode

internal class BeltanexWebViewClient(
    private val config: AppConfig,
    private val externalIntents: ExternalIntentHandler,
    private val onRetry: () -> Unit,
    private val onPageStartedCallback: (String) -> Unit,
    private val onPageFinishedCallback: (String) -> Unit,
    private val onPageCommitVisibleCallback: (String) -> Unit,
    private val onMainFrameFailed: (SupportErrorCode, String?) -> Unit,
    private val onSslFailed: (SupportErrorCode, String?) -> Unit,
    private val onRendererGone: () -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = route(request.url.toString())

    /**
     * The legacy String overload, used on older WebView versions, goes through the same route as
     * the request-based one.
     */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String,
    ): Boolean = route(url)

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?,
    ) = onPageStartedCallback(url)

    override fun onPageFinished(
        view: WebView,
        url: String,
    ) = onPageFinishedCallback(url)

    override fun onPageCommitVisible(
        view: WebView,
        url: String,
    ) = onPageCommitVisibleCallback(url)

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Failures of images, scripts and other subresources fall outside this check, so only a
        // failed page load is reported.
        if (request.isForMainFrame) {
            onMainFrameFailed(codeForMainFrameError(error.errorCode), request.url?.toString())
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            // The HTTP status code is passed into the error code, so a main-frame 404 and a 500
            // are reported differently.
            onMainFrameFailed(SupportErrorCode.webViewHttp(errorResponse.statusCode), request.url?.toString())
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // The load is always cancelled and never continued, so no certificate error can be
        // bypassed. The primary error is then mapped to a support code.
        handler.cancel()
        onSslFailed(codeForSslError(error.primaryError), error.url)
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // Returning true tells WebView the app handled the renderer loss, so the app process is
        // not killed. The owner must then drop and replace the dead WebView.
        onRendererGone()
        return true
    }

    /**
     * Returns what shouldOverrideUrlLoading expects. False lets WebView load the URL itself, and
     * true means the app handled it or blocked it.
     */
    fun route(url: String): Boolean =
        when (val action = UrlPolicy.decide(url, config)) {
            UrlAction.LoadInternal -> false
            // The retry callback runs and the URL itself is not loaded.
            UrlAction.Retry -> {
                onRetry()
                true
            }

            is UrlAction.OpenExternal -> {
                // The URL carried by the action, not the original string, is handed to the
                // external intent handler.
                externalIntents.open(action.url)
                true
            }

            UrlAction.Block -> true
        }

    private fun codeForSslError(primaryError: Int): SupportErrorCode =
        when (primaryError) {
            SslError.SSL_NOTYETVALID -> SupportErrorCode.WEBVIEW_SSL_NOT_YET_VALID
            SslError.SSL_EXPIRED -> SupportErrorCode.WEBVIEW_SSL_EXPIRED
            SslError.SSL_IDMISMATCH -> SupportErrorCode.WEBVIEW_SSL_HOSTNAME_MISMATCH
            SslError.SSL_UNTRUSTED -> SupportErrorCode.WEBVIEW_SSL_UNTRUSTED
            SslError.SSL_DATE_INVALID -> SupportErrorCode.WEBVIEW_SSL_DATE_INVALID
            SslError.SSL_INVALID -> SupportErrorCode.WEBVIEW_SSL_OTHER_INVALID
            else -> SupportErrorCode.WEBVIEW_SSL_VALIDATION_FAILED
        }

    private fun codeForMainFrameError(errorCode: Int): SupportErrorCode =
        when (errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP -> SupportErrorCode.WEBVIEW_DNS_FAILURE
            // Connect and I/O errors are not told apart and share one code.
            WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_IO -> SupportErrorCode.WEBVIEW_CONNECTION_FAILURE
            WebViewClient.ERROR_TIMEOUT -> SupportErrorCode.WEBVIEW_TIMEOUT
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> SupportErrorCode.WEBVIEW_SSL_VALIDATION_FAILED
            else -> SupportErrorCode.WEBVIEW_MAIN_FRAME_LOAD_FAILED
        }
}
