/*
 * Checks the startup panels raised by each kind of server answer in the app-params JSON. Each test
 * follows the button its panel offers and asserts the intent it starts or the download it queues.
 * Activities started by the app are read back one at a time through the application's shadow.
 */
package com.beltanex.mobile

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val BAZAAR = "https://cafebazaar.ir/app/ir.arak.ras.beltanex"
private const val DIRECT = "https://beltanex.arak.example/app.apk"
/**
 * AppVersion 4 against the app's 3 asks for an update, and each of the three download links
 * becomes a panel button.
 */
private const val UPDATE = """{"AppVersion": "4", "AppIsAcitve": true, "ServiceIsAcitve": true,
    "AppDownloadBazaarLink": "$BAZAAR", "AppDownloadMayketLink": "https://myket.ir/app/ir.arak.ras.beltanex",
    "AppDownloadDirectLink": "$DIRECT"}"""
private const val BROWSER = "باز کردن در مرورگر"
private const val DIRECT_BUTTON = "دانلود مستقیم"

@RunWith(RobolectricTestRunner::class)
class ServerAnswerJobsTest {
    /**
     * Removes and returns the next activity intent that was started.
     */
    private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun `5 app disabled opens baseUrl in the browser and closes`() = withApp(
        """{"AppVersion": "3", "AppIsAcitve": false, "ServiceIsAcitve": true, "AppDisabledMessge": "$OFF_MESSAGE"}""",
    ) { controller, phone ->
        assertTrue(phone.awaitStartup())
        phone.shows("برنامه غیرفعال است", OFF_MESSAGE, 1301, BROWSER, EXIT)
        controller.get().press(BROWSER)
        val intent = nextStarted()
        assertEquals(listOf(Intent.ACTION_VIEW, BASE_URL), listOf(intent.action, intent.dataString))
        // Opening baseUrl in the browser also finishes the activity.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun `6 service disabled shows the server's message with Exit only`() = withApp(SERVICE_OFF) { _, phone ->
        assertTrue(phone.awaitStartup())
        phone.shows("سرویس غیرفعال است", OFF_MESSAGE, 1302, EXIT)
    }

    @Test
    fun `7 update required offers each source and opens Bazaar in its app`() = withApp(UPDATE) { controller, phone ->
        assertTrue(phone.awaitStartup())
        phone.shows("به‌روزرسانی الزامی", null, 1401, "کافه بازار", "مایکت", DIRECT_BUTTON, EXIT)
        controller.get().press("کافه بازار")
        val intent = nextStarted()
        // The store page is opened in the store's own app, named by the intent's package.
        assertEquals(listOf(Intent.ACTION_VIEW, "com.farsitel.bazaar", BAZAAR), listOf(intent.action, intent.`package`, intent.dataString))
    }

    @Test
    fun `8 direct APK asks for install permission, downloads and rejects an invalid APK`() = withApp(UPDATE) { controller, phone ->
        val activity = controller.get()
        val packages = shadowOf(activity.packageManager)
        // Install permission starts withheld, so the direct button first leads to the
        // unknown-sources settings screen.
        packages.setCanRequestPackageInstalls(false)
        assertTrue(phone.awaitStartup())
        activity.press(DIRECT_BUTTON)
        phone.shows("دسترسی نصب به‌روزرسانی", null, 1401, "دادن دسترسی نصب", EXIT)
        activity.press("دادن دسترسی نصب")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)

        packages.setCanRequestPackageInstalls(true)
        // After the grant, pausing and resuming moves the flow on, and the download of the direct
        // link is then queued with DownloadManager.
        controller.pause().resume()
        assertEquals("panel message: در حال دانلود به‌روزرسانی...", phone.describeScreen()[1])
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(DIRECT, request.uri.toString())

        // A finished download whose file holds plain text must fail APK validation and end on code
        // 1404 with a retry button.
        File(request.destination.path!!).writeText("not an APK")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
        shadowOf(Looper.getMainLooper()).idle()
        phone.shows("فایل نصب معتبر نیست", null, 1404, "تلاش دوباره برای به‌روزرسانی", EXIT)
    }
}
