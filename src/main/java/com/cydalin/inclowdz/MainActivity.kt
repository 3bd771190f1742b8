/*
 * Hosts a WebView that loads the cloud app's mobile page and exposes this activity to that page's
 * JavaScript as the WsAndroid bridge. Through the bridge the page asks for camera and storage
 * permissions, reads product details, starts purchases and opens the browser or the download
 * folder. Downloads started in the page go to the system DownloadManager, where a ProgressRunnable
 * and mHandler poll each other in a loop that reports progress back to the page. Billing runs
 * through BillingManager: onCreate initializes it and fills mSkuDetailsList shortly afterwards,
 * and onPurchasesUpdated sends every purchase result to the page's onPurchase function.
 */
package com.cydalin.inclowdz

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.gson.Gson

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

import com.cydalin.inclowdz.e.BillingManager
import com.cydalin.inclowdz.f.FileChooser

import pub.devrel.easypermissions.EasyPermissions

import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class MainActivity : AppCompatActivity(), View.OnClickListener, PurchasesUpdatedListener {
    /**
     * Assigned in onCreate; the bridge methods, the handler and the lifecycle overrides all assume
     * it is already set.
     */
    lateinit var webview: WebView
    /**
     * Null until onCreate runs; later uses unwrap it with !!, so none of them may run before
     * onCreate.
     */
    private var mBillingManager: BillingManager? = null
    private val mPurchaseSource: String = ""
    /**
     * Holds the response code from initBilling. Before that call it reads 0, which is
     * BillingResponseCode.OK, so purchaseSku does not block purchases at that point.
     */
    var mCodeBillingInit = 0
    /**
     * Keyed by SKU id. Both query callbacks write to it, while the bridge methods read it on the
     * WebView's JavaScript thread.
     */
    private val mSkuDetailsList = ConcurrentHashMap<String, SkuDetails>()

    val PURCHASE_SOURCE = "purchase_source"
    val TYPE_BACK_HOME = "type_back_home"

    /**
     * onActivityResult sets this when the splash activity returns, and onResume clears it after
     * asking once for camera permission.
     */
    var hasShowSplash = false
    var sourceSdcard = -1

    private val webClient: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // only the cloud app's own pages get the WsAndroid bridge; links to other web sites open in the browser
            val uri = Uri.parse(url)
            // Example: a link with the same scheme and host as APP_URL returns false, so it loads
            // in this WebView. A "mailto:" link is not a network URL, so it also returns false and
            // the WebView handles it itself.
            val appUri = Uri.parse(APP_URL)
            if (!URLUtil.isNetworkUrl(url) || uri.scheme == appUri.scheme && uri.host == appUri.host) {
                return false
            }
            openBrowser(url)
            return true
        }
    }

    /**
     * Only one download is tracked at a time. Each new download overwrites this url and
     * mProgressRunnable.
     */
    private var mUrlDownload: String = ""
    private var mProgressRunnable: ProgressRunnable? = null

    /**
     * Runs on the main looper and forms half of the polling loop. ProgressRunnable queries the
     * DownloadManager and sends MSG_PROCESS_UPDATE, and this handler reports the result and posts
     * the runnable again.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_PROCESS_UPDATE -> {
                    val sizeDone = msg.arg1
                    val sizeFile = msg.arg2
                    // the total size is -1 until it is known: report 0 and keep polling
                    val valueProgress = if (sizeFile > 0) sizeDone.toFloat() / sizeFile.toFloat() else 0f


                    Log.d("onReceiveValue",  "msg.arg1:"+sizeDone+" msg.arg2:"+sizeFile)

                    // the url is placed inside a single-quoted JS string literal
                    val urlForJs = mUrlDownload.replace("\\", "\\\\").replace("'", "\\'")
                    runOnUiThread {
                        webview.evaluateJavascript("javascript:onProcessUpdate('$valueProgress', '$urlForJs');", object : ValueCallback<String?> {
                            override fun onReceiveValue(s: String?) {
                                Log.d("onReceiveValue", s.toString())
                            }
                        })
                    }

                    // Example: 2048 of 2048 bytes removes any pending update and ends the loop.
                    // Otherwise the current runnable is posted again, which queries and sends the
                    // next message after MSG_TIME_DELAY.
                    if(sizeFile > 0 && sizeDone >= sizeFile) {
                        this.removeMessages(MSG_PROCESS_UPDATE)
                    } else if(mProgressRunnable != null)
                        this.post(mProgressRunnable!!)
                }
                else -> {}
            }
        }
    }

    @JavascriptInterface
    fun getCameraPermission(): Boolean {
        Log.d("getCameraPermission", "getCameraPermission")

        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            return true
        } else {
            EasyPermissions.requestPermissions(
                this,
                this.getString(R.string.tip_camera),
                RC_CAMERA,
                Manifest.permission.CAMERA
            )
        }

        return false
    }

    @JavascriptInterface
    fun getSdcardPermission(): Boolean {

        var permissions: Array<String>
        // From Android 10 on only read access is requested; older versions ask for both write and
        // read access.
        permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        // Same pattern as getCameraPermission: false means a request is now in progress, not that
        // access was refused.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            return true
        } else {
            EasyPermissions.requestPermissions(
                this,
                this.getString(R.string.tip_sdcard),
                RC_SDCARD,
                *permissions
            )
        }

        return false
    }

    fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
    }

    @JavascriptInterface
    fun getSkuDetail():String {
        var result = "[]"
        if (mSkuDetailsList.isNotEmpty()) {
            result = Gson().toJson(mSkuDetailsList)
        }
        return result
    }

    /**
     * Reports true only when the active network has been validated. It returns false when there is
     * no active network, because its capabilities come back null, and on versions below M.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nw = cm.activeNetwork
            val actNw = cm.getNetworkCapabilities(nw) ?: return false
            return actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            return false
        }
    }

    /**
     * Each run performs one poll and never loops by itself. The repeat comes from mHandler posting
     * it again after each progress message.
     */
    private class ProgressRunnable(
        private val downloadId: Long,
        private val downloadManager: DownloadManager,
        private val handler: Handler
    ) : Runnable {
        override fun run() {
            val query = DownloadManager.Query()
                .setFilterById(downloadId)

            var cursor: Cursor? = null
            try {
                cursor = downloadManager.query(query)
                if (cursor != null && cursor.moveToFirst()) {
                    val sizeDone = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val sizeFile = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

                    Log.d("ProgressRunnable",  "sizeDone:$sizeDone sizeFile:$sizeFile status:$status")

                    val msg = Message()
                    msg.what = MSG_PROCESS_UPDATE
                    msg.arg1 = sizeDone
                    msg.arg2 = sizeFile

                    // The delay sets the polling period. If the query fails or finds no row, no
                    // message is sent and the loop stops.
                    handler.sendMessageDelayed(msg, MSG_TIME_DELAY)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Takes the file name from Content-Disposition or from the url. It enqueues the download only
     * when that name stays inside the public Downloads folder, and then starts progress polling.
     */
    private fun downloadBySystem(url: String, contentDisposition: String, mimeType: String) {
        mUrlDownload = url
        val request = DownloadManager.Request(Uri.parse(url))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The download is limited to Wi-Fi and non-metered networks, so on mobile data the
            // DownloadManager holds it until Wi-Fi is available.
            request.setAllowedOverMetered(false)
            request.setVisibleInDownloadsUi(true)
            request.setAllowedOverRoaming(true)

            // 设置在什么网络情况下进行下载
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            //设置下载路径、文件名; without a file name in Content-Disposition it comes from the url
            val fileName = if (!contentDisposition.contains("filename", true)) URLUtil.guessFileName(url, null, mimeType)
                else URLDecoder.decode(contentDisposition.subSequence(contentDisposition.lastIndexOf("=", contentDisposition.lastIndex)+1, contentDisposition.length).toString().trim('"', ' '))
            Log.i("tag", "fileName=$fileName contentDisposition：$contentDisposition")
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // A name such as "../x" resolves outside Downloads. In that case nothing is enqueued
            // and the page gets no progress calls.
            if (!isInsideDir(downloadDir, fileName)) {
                Log.w("tag", "fileName outside download dir: $fileName")
                return
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)


            val downloadManager: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = downloadManager.enqueue(request)

            // Replacing the runnable means any message still pending from an earlier download now
            // re-posts polling for this one.
            mProgressRunnable = ProgressRunnable(downloadId, downloadManager, mHandler)
            mHandler.post(mProgressRunnable!!)

            Log.d("downloadId:{}", "$downloadId")
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. Appending the
     * separator makes a sibling such as ".../Download2/x" fail, and an empty name resolves to the
     * folder itself and fails too.
     */
    private fun isInsideDir(base: File, name: String): Boolean {
        val basePath = base.canonicalPath
        val targetPath = File(base, name).canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    @JavascriptInterface
    fun openBrowser(url: String) {
        val uri = Uri.parse(url)

        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(intent, START_ACTIVITY_BROWSER_REQUEST)
    }



    @JavascriptInterface
    fun openDownloadDir() {

        val downloadFolderPath = "/sdcard/Download/"

        val file = File(downloadFolderPath)

        if (!file.exists()){
            return
        }

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.cydalin.inclowdz.fileprovider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "file/*")

        startActivity(intent)
    }

    @JavascriptInterface
    fun purchaseSku(sku:String) {
        Log.d("billing", "mCodeBillingInit:${this.mCodeBillingInit}")

        // the page calls the bridge on a thread of its own; dialogs and the billing flow need the UI thread
        runOnUiThread {
            if (this.mCodeBillingInit == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
                || this.mCodeBillingInit == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || this.mCodeBillingInit == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || this.mCodeBillingInit == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                || this.mCodeBillingInit == BillingClient.BillingResponseCode.DEVELOPER_ERROR
                || this.mCodeBillingInit == BillingClient.BillingResponseCode.ERROR) {
                // 提示支付不可用
                AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(R.string.billing_error)
                    .setPositiveButton(R.string.got_it, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, which: Int) {
                        }
                    }).show()
            } else {
                val skuDetails = mSkuDetailsList[sku]
                if(skuDetails != null) {
                    showPayment(skuDetails)
                }
            }
        }
    }


    /**
     * This callback and the two below ignore the value that evaluateJavascript returns.
     */
    private class PurchaseCallback : ValueCallback<String> {
        override fun onReceiveValue(s: String) {
        }
    }

    private class PurchaseErrorCallback : ValueCallback<String?> {
        override fun onReceiveValue(s: String?) {
        }
    }

    private class PurchaseLogCallback : ValueCallback<String> {
        override fun onReceiveValue(s: String) {
        }
    }

    /**
     * On success, each SKU of each purchase is matched by id, ignoring case. Subscriptions are
     * reported to the page with the purchase's string form; the two storage products are also
     * consumed. Cancellation reports code '1', and any other failure reports its billing response
     * code.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                    Log.e("billing", "Purchase:" + purchase)

                    val skuList = purchase.skus
                    for (sku in skuList) {
                        if(sku.equals("monthly_inclowdz_subscription", true) || sku.equals("quarterly_inclowdz_subscription", true) || sku.equals("yearly_inclowdz_subscription", true)) {
                            runOnUiThread { webview.evaluateJavascript("javascript:onPurchase(1, '$purchase');", PurchaseCallback()) }
                        }
                        // billing successfully
                        if (sku.equals("inclowdz_50gb", true) || sku.equals("inclowdz_100gb", true)) {
                            runOnUiThread {
                                webview.evaluateJavascript(
                                    "javascript:onPurchase(1, '$purchase');",
                                    PurchaseLogCallback()
                                )
                                // Consuming a one-time product lets the same product be bought
                                // again.
                                mBillingManager!!.consumeAsync(
                                    purchase.purchaseToken,
                                    ConsumeListener.instance
                                )
                            }

                        }
                    }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user-cancel case sends a fixed '1' instead of the response code, unlike the
            // generic error branch below.
            runOnUiThread { webview.evaluateJavascript("javascript:onPurchase(0, '1');", object : ValueCallback<String?> {
                override fun onReceiveValue(s: String?) {
                }
            }) }
        } else {
            // Handle any other error codes.
            runOnUiThread {
                webview.evaluateJavascript(
                    "javascript:onPurchase(0, '" + billingResult.responseCode + "');",
                    PurchaseErrorCallback()
                )
            }
        }
    }


    companion object {
        var mUploadMessage: ValueCallback<Uri>? = null
        var mUploadMessageAboveL: ValueCallback<Array<Uri>>? = null
        /**
         * onActivityResult compares incoming request codes against these constants to route each
         * result.
         */
        private const val FILECHOOSER_RESULTCODE = 8083
        const val START_ACTIVITY_UPLOAD_FILE_REQUEST = 102
        private const val START_ACTIVITY_BROWSER_REQUEST = 103
        private const val START_ACTIVITY_SPLASH = 106

        /**
         * onRequestPermissionsResult compares against these codes, and they also choose which
         * explanation the denial dialog shows.
         */
        private const val RC_CAMERA = 100
        private const val RC_SDCARD = 101

        private const val MSG_PROCESS_UPDATE = 104
        /**
         * Polling period in milliseconds for download progress.
         */
        private const val MSG_TIME_DELAY = 100L

        private const val APP_URL = "https://www.cloud-app.example/mobile"
    }

    /**
     * The splash activity starts first. The WebView is then configured and the bridge added before
     * loadUrl, so the very first page load can see WsAndroid.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val intentSplash = Intent(this, SplashActivity::class.java)
        startActivityForResult(intentSplash, START_ACTIVITY_SPLASH)


        webview = findViewById(R.id.webview)
        val settings = webview.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.allowFileAccess = true
        settings.setSupportZoom(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // Only methods marked @JavascriptInterface on this activity can be called from the page.
        webview.addJavascriptInterface(this, "WsAndroid")
        webview.webViewClient = webClient
        webview.setWebChromeClient(FileChooser.createWebChromeClient(this))


        webview.loadUrl(APP_URL)

        webview.setDownloadListener(object: DownloadListener {
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
                // If storage permission is missing, this download is dropped while the request
                // runs, so the page has to start it again.
                if(getSdcardPermission()) {
                    downloadBySystem(url!!, contentDisposition!!, mimeType!!)
                }
            }

        })



        mBillingManager = BillingManager(this, this)
        // Past purchases are queried only when init returns OK.
        mCodeBillingInit = mBillingManager!!.initBilling()

        if(mCodeBillingInit == BillingClient.BillingResponseCode.OK) {
            mBillingManager!!.queryPurchases()
        }



        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // here. The SKU query runs 150 ms later even if init failed.
        Handler().postDelayed(
            {
                querySkuDetails()
            },
            150
        )


        val btn_checknetwork: Button = findViewById(R.id.btn_checknetwork)
        // The retry button hides the offline banner and reloads the page without checking the
        // network again.
        btn_checknetwork.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                var rl_network: RelativeLayout = findViewById(R.id.rl_network)
                rl_network.visibility  = View.GONE
                webview.reload()
            }

        })




    }

    /**
     * Sends two queries, one for subscriptions and one for one-time products. Both fill the same
     * map, and the callbacks may arrive in either order.
     */
    private fun querySkuDetails() {
        mBillingManager!!.querySkuDetailsAsync("subs", listOf(
            "monthly_inclowdz_subscription",
            "quarterly_inclowdz_subscription",
            "yearly_inclowdz_subscription"), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                Log.e("billing", "querySkuDetailsAsync result:$skuDetailsList")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        mSkuDetailsList[skuDetails.sku] = skuDetails
                        Log.e("billing", "sku:$skuDetails")
                    }
                }
            }
        })

        mBillingManager!!.querySkuDetailsAsync("inapp", listOf(
            "inclowdz_50gb",
            "inclowdz_100gb"), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                Log.e("billing", "querySkuDetailsAsync result:$skuDetailsList")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        mSkuDetailsList[skuDetails.sku] = skuDetails
                        Log.e("billing", "sku:$skuDetails")
                        Log.d("billing", Gson().toJson(mSkuDetailsList))
                    }
                }
            }
        })
    }

    /**
     * Example: "inclowdz_50gb" starts the flow as "inapp", while "monthly_inclowdz_subscription"
     * starts it as "subs".
     */
    private fun showPayment(skuDetails: SkuDetails) {
        if (skuDetails.sku.equals("inclowdz_50gb", true) || skuDetails.sku.equals("inclowdz_100gb", true)) {
            mBillingManager!!.initiatePurchaseFlow(skuDetails, "inapp")
        } else {
            mBillingManager!!.initiatePurchaseFlow(skuDetails, "subs")
        }
        return
    }

    /**
     * Handler messages are cleared before the WebView is destroyed, so no progress poll can call
     * into a destroyed WebView.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
        if(mBillingManager != null) {
            mBillingManager!!.destroy()
        }
        webview.clearCache(true)
        webview.stopLoading()
        webview.setWebChromeClient(null)
        webview.removeAllViews()
        webview.destroy()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key first walks back through the WebView history, and only leaves the activity
        // when no history is left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()) {
                webview.goBack()
                return true
            }

        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The results are forwarded to EasyPermissions before this method shows its own dialog.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        if (RC_CAMERA == requestCode || RC_SDCARD == requestCode) {
            for (grantResult in grantResults) {
                // Any denied permission in a camera or storage request shows a dialog that offers
                // to open this app's settings screen.
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(
                            if (requestCode == RC_CAMERA) {
                                R.string.tip_camera
                            } else {
                                if (requestCode == RC_SDCARD) R.string.tip_sdcard else R.string.app_name
                            }
                        )
                        .setPositiveButton(android.R.string.ok,
                            { di, which ->
                                val intent = Intent()
                                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                // The "package:" Uri makes the settings screen open on this app's
                                // own details page.
                                intent.data = (Uri.parse("package:$packageName"))
                                startActivity(intent)
                            })
                        .setNegativeButton(android.R.string.cancel) { di, which -> }
                        .show()
                    // one dialog, however many of the permissions were denied
                    break
                }
            }
        }
    }

    override fun onClick(v: View?) {
    }


    /**
     * File chooser results go to FileChooser. The splash result only sets the flag that onResume
     * checks; its result code is not examined.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == FILECHOOSER_RESULTCODE || requestCode == START_ACTIVITY_UPLOAD_FILE_REQUEST) {
            FileChooser.handleResult(resultCode, intent)
        } else if (requestCode == START_ACTIVITY_SPLASH) {
            hasShowSplash = true
        }
    }


    override fun onRestart() {
        super.onRestart()
    }

    /**
     * The offline banner is shown or hidden on every resume, so it reflects the network state each
     * time the user comes back.
     */
    override fun onResume() {
        super.onResume()



        if(!isNetworkAvailable()) {
            Toast.makeText(this@MainActivity, R.string.tip_network, Toast.LENGTH_SHORT).show()
            val rl_network: RelativeLayout = findViewById(R.id.rl_network)
            rl_network.visibility = View.VISIBLE
        } else {
            val rl_network: RelativeLayout = findViewById(R.id.rl_network)
            rl_network.visibility = View.GONE

        }

        // Runs once after the splash returns, so the camera permission request comes right after
        // the splash screen closes.
        if(hasShowSplash) {
            getCameraPermission()
            hasShowSplash = false
        }
    }


}
