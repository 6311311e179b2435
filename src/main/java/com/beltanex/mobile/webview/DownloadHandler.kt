/*
 * Starts browser downloads through the system DownloadManager and reports the outcome with a
 * toast. The URL must be http or https with a host. The name guessed by URLUtil is passed through
 * DownloadFileName.sanitize and used both as the title and as the file name in the app's external
 * Downloads folder. Cookies and user agent are copied so the request matches the WebView session.
 */
package com.beltanex.mobile.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

internal class DownloadHandler(private val context: Context) {
    fun download(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // If parsing fails, uri is null and its scheme is null, which is not in the set, so null,
        // non-web and host-less URLs all stop here with a toast.
        if (uri?.scheme !in setOf("http", "https") || uri?.host.isNullOrBlank()) {
            show("نشانی دانلود معتبر نیست.")
            return
        }

        try {
            val rawName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val safeName = DownloadFileName.sanitize(rawName)
            val request =
                DownloadManager
                    .Request(uri)
                    .setTitle(safeName)
                    .setDescription("در حال دانلود…")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, safeName)

            mimeType?.takeIf(String::isNotBlank)?.let(request::setMimeType)
            // The WebView's cookies for this URL are attached so that downloads needing a
            // logged-in session go out with the same cookies.
            CookieManager.getInstance().getCookie(url)?.takeIf(String::isNotBlank)?.let { request.addRequestHeader("Cookie", it) }
            userAgent?.takeIf(String::isNotBlank)?.let { request.addRequestHeader("User-Agent", it) }

            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            show("دانلود آغاز شد: $safeName")
        } catch (error: Exception) {
            show("شروع دانلود ناموفق بود: ${error.localizedMessage ?: "خطای ناشناخته"}")
        }
    }

    private fun show(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
