/*
 * Hands a URL that the WebView does not load to another app. An intent: URI is parsed into an
 * intent limited to browsable activities, and any other URL becomes an ACTION_VIEW intent on the
 * parsed Uri. A missing handler, a refused start or an unparsable intent URI all end in the same
 * long toast instead of an exception.
 */
package com.beltanex.mobile.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.URISyntaxException

internal class ExternalIntentHandler(private val context: Context) {
    fun open(url: String) {
        try {
            val intent =
                if (url.startsWith("intent:", ignoreCase = true)) {
                    // Opened as a browser would: only browsable activities, no explicit target.
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        // With no selector, resolution uses this intent itself, which now carries
                        // the browsable category.
                        selector = null
                    }
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            show(NO_HANDLER_MESSAGE)
        } catch (_: SecurityException) {
            show(NO_HANDLER_MESSAGE)
        } catch (_: URISyntaxException) {
            show(NO_HANDLER_MESSAGE)
        }
    }

    private fun show(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private companion object {
        const val NO_HANDLER_MESSAGE: String = "برنامه‌ای برای باز کردن این نشانی پیدا نشد."
    }
}
