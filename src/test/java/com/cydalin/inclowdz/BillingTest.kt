/*
 * Robolectric tests of MainActivity's billing path. With no Play services, the setup answers
 * BILLING_UNAVAILABLE and a purchase shows an error dialog. The product list reads as an empty
 * array string. onPurchasesUpdated passes each result to the page's onPurchase function.
 */
package com.cydalin.inclowdz

import android.app.AlertDialog
import android.os.Looper
import android.webkit.WebView

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * JUnit builds a new instance per test, so each test gets a freshly launched activity.
     */
    private val activity = launchApp().get()
    private val webview = shadowOf(activity.findViewById<WebView>(R.id.webview))

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @Test
    fun withoutGooglePlayAPurchaseShowsTheBillingError() {
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, activity.mCodeBillingInit)

        // the page calls the bridge on a thread of its own
        Thread { activity.purchaseSku("inclowdz_50gb") }.apply { start(); join() }
        // Running the queued main-looper work lets the dialog scheduled by the bridge call appear
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.billing_error), shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.got_it), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun productListIsEmptyUntilSkuDetailsArrive() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("[]", activity.getSkuDetail())
    }

    @Test
    fun purchaseResultsReachThePage() {
        for (sku in listOf("monthly_inclowdz_subscription", "inclowdz_50gb")) {
            val purchase = Purchase("""{"orderId":"GPA.1","productId":"$sku","purchaseState":0,"purchaseToken":"token-$sku"}""", "signature")
            activity.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
            // Success passes 1 and the purchase's string form to onPurchase.
            assertEquals("javascript:onPurchase(1, '$purchase');", webview.lastEvaluatedJavascript)
        }

        activity.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        // Failure passes 0 and the response code: USER_CANCELED is 1 and ERROR is 6.
        assertEquals("javascript:onPurchase(0, '1');", webview.lastEvaluatedJavascript)
        activity.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        assertEquals("javascript:onPurchase(0, '6');", webview.lastEvaluatedJavascript)
    }
}
