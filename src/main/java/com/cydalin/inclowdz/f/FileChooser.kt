/*
 * Bridges WebView file inputs to an activity result. The chrome client keeps WebView's callback in
 * the shared MainActivity.mUploadMessageAboveL and starts the chooser intent. Once the result
 * comes back, handleResult hands the picked URIs, or null, to that callback and clears it.
 */
package com.cydalin.inclowdz.f

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.cydalin.inclowdz.MainActivity

object FileChooser {

    fun createWebChromeClient(activity: Activity): WebChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // An earlier request that is still waiting is answered with null before it is
            // replaced.
            MainActivity.mUploadMessageAboveL?.onReceiveValue(null)
            MainActivity.mUploadMessageAboveL = filePathCallback
            activity.startActivityForResult(fileChooserParams.createIntent(), MainActivity.START_ACTIVITY_UPLOAD_FILE_REQUEST)
            return true
        }
    }

    fun handleResult(resultCode: Int, intent: Intent?) {
        MainActivity.mUploadMessageAboveL?.onReceiveValue(pickedUris(resultCode, intent))
        MainActivity.mUploadMessageAboveL = null
    }

    private fun pickedUris(resultCode: Int, intent: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null
        }
        val clipData = intent.clipData
        if (clipData != null) {
            // Several picked files arrive as clip data, which is read before the single data URI.
            return Array(clipData.itemCount) { clipData.getItemAt(it).uri }
        }
        return intent.data?.let { arrayOf(it) }
    }
}
