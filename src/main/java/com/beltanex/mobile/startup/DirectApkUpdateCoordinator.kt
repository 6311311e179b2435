/*
 * Downloads an update APK over HTTPS with the system DownloadManager, waits for its completion
 * broadcast, validates the file against this app's package and version code, then opens the
 * package installer. When the app may not install packages, the URL or finished file is parked in
 * a pending field and onInstallPermissionRequired is called. After the user grants permission
 * through requestInstallPermission, the host calls resumePendingInstall to continue. The host
 * should call clear when the activity goes away so the receiver is unregistered. Every failure is
 * reported once through onFailure with a SupportErrorCode.
 */
package com.beltanex.mobile.startup

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.beltanex.mobile.BuildConfig
import java.io.File
import java.net.URI

class DirectApkUpdateCoordinator(
    private val activity: ComponentActivity,
    private val onDownloadActive: () -> Unit = {},
    private val onInstallPermissionRequired: () -> Unit = {},
    private val onFailure: (SupportErrorCode) -> Unit,
) {
    private var receiver: BroadcastReceiver? = null
    // Id of the queued download. The receiver ignores broadcasts for any other id.
    private var pendingDownloadId: Long? = null
    // Target file, kept after a successful download so resumePendingInstall can validate and
    // install it later.
    private var pendingApk: File? = null
    // URL held while waiting for install permission. Together with pendingDownloadId, it blocks a
    // second start.
    private var pendingDownloadUrl: String? = null

    fun start(url: String) {
        // Repeated calls are ignored while a download is queued or awaiting permission.
        if (pendingDownloadId != null || pendingDownloadUrl != null) return
        val uri = runCatching { URI(url) }.getOrNull()
        // Only https is accepted. An http URL, a relative URI with no scheme, or text URI cannot
        // parse all fail immediately.
        if (uri == null || !uri.scheme.equals("https", ignoreCase = true)) {
            onFailure(SupportErrorCode.DIRECT_APK_DOWNLOAD_FAILED)
            return
        }
        // Permission is checked before downloading, so the user grants it first rather than after
        // waiting for the file.
        if (requiresInstallPermission()) {
            pendingDownloadUrl = url
            onInstallPermissionRequired()
            return
        }
        enqueue(url)
    }

    fun requestInstallPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${activity.packageName}"))
        runCatching { activity.startActivity(intent) }
            .onFailure { onFailure(SupportErrorCode.PACKAGE_INSTALLER_UNAVAILABLE) }
    }

    private fun enqueue(url: String) {
        // Uses one fixed name in the app's external downloads directory and removes any leftover
        // from an earlier attempt.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "beltanex-update.apk")
        if (file.exists()) file.delete()
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("Beltanex update")
            setDescription("در حال دانلود به‌روزرسانی")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationUri(Uri.fromFile(file))
        }
        try {
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // pendingApk is set before enqueueing so the receiver can find the file. Both fields
            // are reset if enqueueing throws.
            pendingApk = file
            pendingDownloadId = manager.enqueue(request)
            onDownloadActive()
            registerReceiver(manager)
        } catch (_: Exception) {
            pendingDownloadId = null
            pendingApk = null
            onFailure(SupportErrorCode.DIRECT_APK_DOWNLOAD_FAILED)
        }
    }

    fun resumePendingInstall() {
        // If a URL was parked and permission is now granted, the field is cleared first, because
        // start would otherwise return early on it.
        pendingDownloadUrl?.takeIf { !requiresInstallPermission() }?.let {
            pendingDownloadUrl = null
            start(it)
            return
        }
        // Otherwise a parked downloaded file is revalidated before install.
        pendingApk?.takeIf { it.isFile }?.let(::validateAndInstall)
    }

    fun clear() {
        // runCatching absorbs the exception thrown when the receiver is already unregistered.
        receiver?.let { runCatching { activity.unregisterReceiver(it) } }
        receiver = null
    }

    private fun registerReceiver(manager: DownloadManager) {
        // Unregistering first keeps at most one receiver registered.
        clear()
        val downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id != pendingDownloadId) return
                // A null cursor or a missing row counts as a failed download.
                val completed = manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else DownloadManager.STATUS_FAILED
                } ?: DownloadManager.STATUS_FAILED
                // The id and receiver are cleared before acting, so a repeated broadcast is
                // ignored.
                pendingDownloadId = null
                clear()
                if (completed == DownloadManager.STATUS_SUCCESSFUL) pendingApk?.let(::validateAndInstall)
                else {
                    pendingApk?.delete()
                    pendingApk = null
                    onFailure(SupportErrorCode.DIRECT_APK_DOWNLOAD_FAILED)
                }
            }
        }
        receiver = downloadReceiver
        // Exported so the system download service's broadcast can reach this receiver.
        ContextCompat.registerReceiver(activity, downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    private fun validateAndInstall(file: File) {
        // A file that fails validation is deleted and never passed to the installer.
        when (val result = ApkUpdateValidator.validate(
            activity.packageManager,
            activity.packageName,
            file.absolutePath,
            BuildConfig.VERSION_CODE.toLong(),
        )) {
            ApkValidationResult.Valid -> install(file)
            is ApkValidationResult.Invalid -> {
                file.delete()
                onFailure(SupportErrorCode.APK_VALIDATION_FAILED)
            }
        }
    }

    private fun install(file: File) {
        // Permission may be revoked during the download, so the file is parked for
        // resumePendingInstall.
        if (requiresInstallPermission()) {
            pendingApk = file
            onInstallPermissionRequired()
            return
        }
        // The authority must match the FileProvider's declared authority, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI without broader file access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            onFailure(SupportErrorCode.PACKAGE_INSTALLER_UNAVAILABLE)
        } catch (_: SecurityException) {
            onFailure(SupportErrorCode.PACKAGE_INSTALLER_UNAVAILABLE)
        }
    }

    private fun requiresInstallPermission(): Boolean = !activity.packageManager.canRequestPackageInstalls()
}
