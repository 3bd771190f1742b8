/*
 * Wraps a Play Billing client for MainActivity. initBilling builds the client with the given
 * PurchasesUpdatedListener and starts the connection, and every other method goes through that
 * client, so initBilling must run first. Purchase results from initiatePurchaseFlow and owned
 * purchases found by queryPurchases both reach that same listener. The setup result is also
 * written to the activity's mCodeBillingInit, and destroy ends the connection.
 */
package com.cydalin.inclowdz.e

import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import com.cydalin.inclowdz.MainActivity

class BillingManager(private val activity: MainActivity, private val listener: PurchasesUpdatedListener) {
    /**
     * Set only by initBilling; calling any other method before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Becomes true once initBilling has returned, which tells the setup callback whether the
     * caller already got SERVICE_DISCONNECTED and so needs the callback to query purchases itself.
     */
    private var initReturned = false

    /** Starts the connection; returns the setup's response code, or SERVICE_DISCONNECTED while it is still pending. */
    fun initBilling(): Int {
        var code = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        billingClient = BillingClient.newBuilder(activity)
            .setListener(listener)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("billing", "onBillingSetupFinished:${billingResult.responseCode}")
                // Writing code here changes initBilling's returned value only when this callback
                // runs before initBilling reaches its return.
                code = billingResult.responseCode
                activity.mCodeBillingInit = code
                // an answer before initBilling returns is handled by its caller
                if (initReturned && code == BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("billing", "onBillingServiceDisconnected")
            }
        })
        initReturned = true
        return code
    }

    fun queryPurchases() {
        // One query per type, so the listener may be called twice, once for in-app items and once
        // for subscriptions; a non-OK result is dropped without any call.
        for (type in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
            billingClient.queryPurchasesAsync(type) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    listener.onPurchasesUpdated(billingResult, purchases)
                }
            }
        }
    }

    fun querySkuDetailsAsync(type: String, skuList: List<String>, skuDetailsResponseListener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type).build()
        billingClient.querySkuDetailsAsync(params, skuDetailsResponseListener)
    }

    /** The SkuDetails carry their own type; [type] names it for the log. */
    fun initiatePurchaseFlow(skuDetails: SkuDetails, type: String) {
        Log.d("billing", "purchase ${skuDetails.sku} ($type)")
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The outcome arrives later through the PurchasesUpdatedListener given to the client
        // builder, not as a return value.
        billingClient.launchBillingFlow(activity, params)
    }

    fun consumeAsync(purchaseToken: String, consumeResponseListener: ConsumeResponseListener) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.consumeAsync(params, consumeResponseListener)
    }

    fun destroy() {
        billingClient.endConnection()
    }
}
