/*
 * Robolectric tests of MainActivity as launched from the manifest. They cover the WebView setup
 * and WsAndroid bridge, the splash handshake and the camera request that follows it, the
 * no-network banner, and permission requests and denial handling. They also cover downloads into
 * the public Downloads folder, links, the download-folder file provider, file uploads, back
 * navigation and teardown. Each test gets its own launched activity and keeps the controller to
 * drive later lifecycle steps.
 */
package com.cydalin.inclowdz

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Launching runs the full setup; the controller is kept so tests can pause, resume and destroy
     * the same activity.
     */
    private val controller = launchApp()
    private val activity = controller.get()
    private val webview = activity.findViewById<WebView>(R.id.webview)

    @Test
    fun startLoadsTheCloudPageWithTheBridgeAndOpensTheSplash() {
        assertEquals("https://www.cloud-app.example/mobile", shadowOf(webview).lastLoadedUrl)
        assertTrue(webview.settings.javaScriptEnabled)
        // The activity itself is registered as the page's WsAndroid JavaScript interface.
        assertSame(activity, shadowOf(webview).getJavascriptInterface("WsAndroid"))
        val splash = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(SplashActivity::class.java.name, splash.intent.component!!.className)
        // The splash is started for a result under request code 106.
        assertEquals(106, splash.requestCode)
    }

    @Test
    fun splashFinishesWithAResultAndTheCameraIsThenAsked() {
        // Unlike peek, this takes the entry off the queue.
        val started = shadowOf(activity).nextStartedActivityForResult
        val splash = Robolectric.buildActivity(SplashActivity::class.java, started.intent).setup().get()
        assertEquals(activity.getString(R.string.app_name), splash.findViewById<TextView>(R.id.tv_splash_name).text)
        // Two seconds passes the splash's 1500 ms delay, so its posted finish has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(splash).resultCode)

        shadowOf(activity).receiveResult(started.intent, shadowOf(splash).resultCode, null)
        // After the splash result and a pause and resume, the camera permission is requested under
        // code 100.
        controller.pause().resume()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
    }

    @Test
    fun networkBannerFollowsTheValidatedNetworkAndTheButtonHidesIt() {
        val banner = activity.findViewById<View>(R.id.rl_network)
        // With no validated network at start, the banner is visible and the tip_network toast has
        // been shown.
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(activity.getString(R.string.tip_network), ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.btn_checknetwork).performClick()
        assertEquals(View.GONE, banner.visibility)
        // Hiding the banner through the button also reloads the page once.
        assertEquals(1, shadowOf(webview).reloadInvocations)

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marks the active network VALIDATED; the banner is forced visible again so the resume
        // check has something to hide.
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, validated)
        banner.visibility = View.VISIBLE
        controller.pause().resume()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun permissionsAreAskedUntilGranted() {
        // Each getter returns false and requests its permission while it is not granted: 100 for
        // camera and 101 for storage read.
        assertFalse(activity.getCameraPermission())
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(activity.getSdcardPermission())
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(101, asked.requestCode)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertTrue(activity.getCameraPermission())
        assertTrue(activity.getSdcardPermission())
    }

    @Test
    fun deniedPermissionExplainsAndOpensTheAppSettings() {
        // Reports a denial for request 101 directly, without any real request being made.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.tip_sdcard), shadowOf(dialog).message)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's button click is delivered through a posted message, so the looper is idled
        // before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals(Uri.parse("package:com.cydalin.inclowdz"), settings.data)
    }

    @Test
    fun downloadEnqueuesIntoDownloadsAndReportsProgress() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val listener = shadowOf(webview).downloadListener
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val url = "https://www.cloud-app.example/files/1"

        // A name whose percent-encoded slashes turn it into a path with .. segments enqueues
        // nothing.
        listener.onDownloadStart(url, "agent", "attachment; filename=..%2F..%2Fevil.sh", "text/plain", 10)
        assertEquals(0, shadowOf(dm).requestCount)

        // a quoted name loses its quotes; without a name in Content-Disposition it comes from the url
        listener.onDownloadStart("$url/notes.txt", "agent", "", "text/plain", 10)
        listener.onDownloadStart(url, "agent", "attachment; filename=\"My%20report.pdf\"", "application/pdf", 10)
        assertEquals(2, shadowOf(dm).requestCount)
        // Walks every download id in the cursor and collects each request's destination path; a
        // set is used so order does not matter.
        val paths = dm.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }
                .map { shadowOf(shadowOf(dm).getRequest(it)).destination.path }.toSet()
        }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Both land in the public Downloads directory, with %20 turned into a space.
        assertEquals(setOf(File(downloads, "notes.txt").path, File(downloads, "My report.pdf").path), paths)

        // Robolectric's download cursor reads sizes only as longs: the page sees 0 of an unknown size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Progress reaches the page as onProcessUpdate, with the value as a string and the
        // download URL.
        assertEquals("javascript:onProcessUpdate('0.0', '$url');", shadowOf(webview).lastEvaluatedJavascript)
    }

    @Test
    fun browserOpensTheUrlAndLinksToOtherSites() {
        activity.openBrowser("https://www.cloud-app.example/help")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://www.cloud-app.example/help"), intent.data)

        // only the cloud app's pages stay in the WebView, where the page gets the WsAndroid bridge
        val client = shadowOf(webview).webViewClient
        // False keeps the page in the WebView; true means the activity handled it by starting a
        // view intent for that URL.
        assertFalse(client.shouldOverrideUrlLoading(webview, "https://www.cloud-app.example/mobile/files"))
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://other.example/page"))
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun downloadFolderOpensThroughTheFileProviderOnlyWhenItExists() {
        // Drops the splash start queued at launch, so nextStartedActivity reflects only
        // openDownloadDir.
        shadowOf(activity).clearNextStartedActivities()
        val dir = File("/sdcard/Download/")
        assertFalse(dir.exists())
        activity.openDownloadDir()
        // With no directory, nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        // mkdirs creates both /sdcard and Download; finally removes them child first so the
        // directory is absent for later tests.
        assertTrue(dir.mkdirs())
        try {
            activity.openDownloadDir()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_GET_CONTENT, intent.action)
            // The directory is exposed through the app's FileProvider authority rather than as a
            // file URI.
            assertEquals(Uri.parse("content://com.cydalin.inclowdz.fileprovider/sdcard/Download"), intent.data)
        } finally {
            dir.delete()
            dir.parentFile!!.delete()
        }
    }

    @Test
    fun uploadHandsThePickedFileOrNullToThePage() {
        val chrome = shadowOf(webview).webChromeClient
        // Minimal chooser parameters; only createIntent matters here, because it is the intent the
        // chrome client starts.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        val picked = Uri.parse("content://media/external/images/1")

        assertTrue(chrome.onShowFileChooser(webview, callback, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.START_ACTIVITY_UPLOAD_FILE_REQUEST, picker.requestCode)
        // The picker's OK result carrying a single data URI reaches the callback as a one-element
        // array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received.single()!!.toList())

        // A second chooser whose result is canceled hands the callback null.
        chrome.onShowFileChooser(webview, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received.last())
    }

    @Test
    fun backGoesBackInTheWebViewThenClosesTheActivity() {
        // Two history entries let the WebView go back.
        shadowOf(webview).pushEntryToHistory("https://www.cloud-app.example/mobile")
        shadowOf(webview).pushEntryToHistory("https://www.cloud-app.example/mobile/files")
        // With history, back returns true and calls goBack instead of closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webview).goBackInvocations)

        // A full down and up back press through dispatch then finishes the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeTearsDownTheWebView() {
        // Running the rest of the lifecycle through destroy also destroys the WebView.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webview).wasDestroyCalled())
    }
}
