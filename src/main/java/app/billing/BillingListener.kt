package app.billing

interface BillingListener {

    fun onError(msg: String)

    fun onPurchaseSuccess(err: String)

    fun onPurchaseRestored(err: String)

    fun onNoPurchases()
}
