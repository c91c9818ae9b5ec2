/*
 * Receives the result of consuming a purchase: a non-OK code logs and reports an error, while OK
 * passes the token to onPurchaseSuccess and marks the user as pro.
 */
package app.billing

import app.xapk.config.Defaults

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener

import io.paperdb.Paper

class BillingPurchaseListener(private val service: BillingService): ConsumeResponseListener {
    override fun onConsumeResponse(responseCode: BillingResult, purchaseToken: String) {
        if (responseCode.responseCode != BillingClient.BillingResponseCode.OK) {
            service.logError("Failed Purchase!")
            service.listener?.onError("Failed Purchase!")
        } else {
            service.logError("Failed Successful!")
            service.listener?.onPurchaseSuccess(purchaseToken)

            val boolean = java.lang.Boolean.parseBoolean("true")
            // Persists the flag in Paper under IS_PRO and mirrors it in Defaults.value as the
            // string "true".
            Paper.book().write("IS_PRO",boolean)
            Defaults.value = "true"
        }
    }
}
