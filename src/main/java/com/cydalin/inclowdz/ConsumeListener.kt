/*
 * A single shared ConsumeResponseListener, reached through instance, that only logs each consume's
 * response code and purchase token under the billing tag.
 */
package com.cydalin.inclowdz

import android.util.Log

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener

class ConsumeListener private constructor() : ConsumeResponseListener {

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        Log.d("billing", "consume result:${billingResult.responseCode} purchaseToken:$purchaseToken")
    }

    companion object {
        val instance = ConsumeListener()
    }
}
