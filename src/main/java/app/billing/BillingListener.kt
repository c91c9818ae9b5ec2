/*
 * Callbacks through which BillingService and its consume listener report billing outcomes.
 */
package app.billing

interface BillingListener {

    fun onError(msg: String)

    fun onPurchaseSuccess(purchaseToken: String)

    fun onPurchaseRestored(purchaseToken: String)

    fun onNoPurchases()
}
