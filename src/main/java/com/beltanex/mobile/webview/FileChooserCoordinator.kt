/*
 * Connects a WebView file input to the activity-result API. show stores the page's callback and
 * launches the chooser intent. The registered result handler converts the result with
 * FileChooserParams.parseResult, answers that callback and then drops it. clear answers any
 * callback still waiting with null, so a replaced or unlaunchable request is not left hanging.
 */
package com.beltanex.mobile.webview

import android.content.ActivityNotFoundException
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Registers its launcher on construction, so it must be created before the activity is STARTED.
 * At most one WebView callback is pending at a time.
 */
internal class FileChooserCoordinator(activity: ComponentActivity) {
    private var pendingCallback: ValueCallback<Array<Uri>>? = null

    private val launcher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
            )
            pendingCallback = null
        }

    fun show(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
        enabled: Boolean,
    ): Boolean {
        if (!enabled) return false
        clear()
        pendingCallback = filePathCallback
        return try {
            launcher.launch(fileChooserParams.createIntent())
            true
        } catch (_: ActivityNotFoundException) {
            clear()
            // Returns true because clear has already answered the page with null, so the WebView
            // must not handle it as well.
            true
        }
    }

    fun clear() {
        pendingCallback?.onReceiveValue(null)
        pendingCallback = null
    }
}
