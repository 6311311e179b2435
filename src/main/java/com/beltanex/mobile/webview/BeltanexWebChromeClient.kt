/*
 * Adapts WebView chrome events to app coordinators. Geolocation prompts and file chooser requests
 * go to their coordinators, and the file chooser passes the config flag along. New-window requests
 * never show a second WebView: a throwaway WebView is handed back to the page, and its first
 * navigation is sent as a URL string to routePopup.
 */
package com.beltanex.mobile.webview

import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.beltanex.mobile.config.AppConfig

internal class BeltanexWebChromeClient(
    private val config: AppConfig,
    private val fileChooser: FileChooserCoordinator,
    private val geolocation: GeolocationPermissionCoordinator,
    private val routePopup: (String) -> Unit,
) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) = geolocation.onPrompt(origin, callback)

    /**
     * The returned Boolean is the coordinator's answer to whether it took over filePathCallback.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean =
        fileChooser.show(
            filePathCallback = filePathCallback,
            fileChooserParams = fileChooserParams,
            enabled = config.webView.fileChooserEnabled,
        )

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean {
        // Returning false refuses the new window, so popups only open when the config allows them
        // and the request came from a user gesture.
        if (!config.webView.multipleWindowsEnabled || !isUserGesture) return false
        val popup =
            WebView(view.context).apply {
                webViewClient =
                    object : WebViewClient() {
                        // The popup's first navigation is caught here. The URL is passed on, and
                        // returning true cancels the load before the popup view is stopped and
                        // destroyed.
                        override fun shouldOverrideUrlLoading(
                            popupView: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            routePopup(request.url.toString())
                            popupView.stopLoading()
                            popupView.destroy()
                            return true
                        }
                    }
            }
        // The transport in resultMsg is how WebView receives the new window. Without it nothing
        // can be attached, so the request is refused.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        transport.webView = popup
        // Sending the message completes window creation with the popup as the new window.
        resultMsg.sendToTarget()
        return true
    }
}
