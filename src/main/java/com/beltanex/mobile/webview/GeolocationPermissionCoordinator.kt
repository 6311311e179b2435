package com.beltanex.mobile.webview

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.beltanex.mobile.config.AppConfig

/**
 * Location is offered only to trusted internal origins when the config enables it. The launcher is
 * registered on construction, so this must be created before the activity is STARTED.
 */
internal class GeolocationPermissionCoordinator(
    private val activity: ComponentActivity,
    private val config: AppConfig,
) {
    private var pending: Pair<String, GeolocationPermissions.Callback>? = null

    private val launcher =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            pending?.let { (origin, callback) -> callback.invoke(origin, true in grants.values, false) }
            pending = null
        }

    fun onPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        if (!config.webView.geolocationEnabled || !UrlPolicy.isTrustedInternalOrigin(origin, config)) {
            callback.invoke(origin, false, false)
            return
        }
        if (
            LOCATION_PERMISSIONS.any {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            callback.invoke(origin, true, false)
            return
        }
        clear()
        pending = origin to callback
        launcher.launch(LOCATION_PERMISSIONS)
    }

    fun clear() {
        pending?.let { (origin, callback) -> callback.invoke(origin, false, false) }
        pending = null
    }

    private companion object {
        // From Android 12 FINE is asked for with COARSE, and the person may grant only COARSE.
        val LOCATION_PERMISSIONS: Array<String> =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
