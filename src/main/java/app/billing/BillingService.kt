/*
 * Connects to Google Play Billing for one in-app product, loads its SkuDetails and the user's
 * purchase history, and reports outcomes through the optional BillingListener. Construction builds
 * the BillingClient and starts the connection. Once setup succeeds, a coroutine on the IO
 * dispatcher runs querySkuDetails and then queryPurchaseHistory. Completed purchases are consumed
 * and handed to BillingPurchaseListener. A found history record or a consumed purchase stores
 * IS_PRO true in Paper and sets Defaults.value to "true"; an empty history stores false.
 */
package app.billing

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.querySkuDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evsarel.bundle.TinyApplication

import app.xapk.config.Defaults

import io.paperdb.Paper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.ArrayList

class BillingService(val context: Activity,val listener:BillingListener?) {

    /**
     * Both queries use this in-app type, so skuDetails and purchaseHistory only hold INAPP items.
     */
    val skuType:String = BillingClient.SkuType.INAPP
    /**
     * Replaced only when querySkuDetails gets an OK result, so a failed query keeps the old list;
     * init reads its first entry to launch the purchase flow.
     */
    var skuDetails: MutableList<SkuDetails> = mutableListOf()
    var purchaseHistory: MutableList<PurchaseHistoryRecord> = mutableListOf()

    /**
     * Only an OK result with a non-null list reaches consumption. OK with a null list falls to the
     * generic error branch, and USER_CANCELED gets its own message; each error path both logs and
     * calls listener.onError.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase:Purchase? in purchases) {
                // Only completed purchases are consumed; pending ones wait until they complete
                if (purchase == null || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue

                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()

                // Consuming hands control to BillingPurchaseListener, which records the pro status
                // once Play confirms the consume.
                billingClient.consumeAsync(consumeParams, BillingPurchaseListener(this))
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logError("User Cancelled the purchase flow")
            listener?.onError("User Cancelled the purchase flow")
        }else {
            logError("Billing Services Other Errors!")
            listener?.onError("Billing Services Other Errors!")
        }
    }

    /**
     * Declared before init so it exists when startConnection runs; the listener lambda above reads
     * it only when invoked, after construction.
     */
    val billingClient: BillingClient =
        BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()

    /**
     * Writes msg to the Crashlytics log and sends an Analytics event named Error whose bundle maps
     * type to msg, e.g. logError("x") sends {Error: "x"}.
     */
    fun logError(msg: String, type:String = "Error") {

        val params = Bundle()

        FirebaseCrashlytics.getInstance()
            .log(msg)

        FirebaseAnalytics.getInstance(context).logEvent(
            "Error",

            params.apply {
                putString(type, msg)
            }
        )
    }

    init {

        val billingClientStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // Sku details are loaded first, then the purchase history
                    GlobalScope.launch(Dispatchers.IO) {
                        querySkuDetails()
                        queryPurchaseHistory()
                    }

                    // launchBillingFlow needs a SkuDetails, so setup stops here while the list is
                    // empty.
                    if (skuDetails.isNullOrEmpty()) return

                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails.first())
                        .build()

                    val responseCode = billingClient.launchBillingFlow(context, flowParams)

                    Log.i("Billing responseCode",responseCode.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                listener?.onError("Google Play by calling the startConnection() method")
            }
        }

        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * Treats the first history record as proof of purchase: any record calls onPurchaseRestored
     * and sets IS_PRO true, while none calls onNoPurchases and sets it false.
     */
    suspend fun queryPurchaseHistory() {

        // Returns without changing the stored flag or calling the listener when the client is not
        // connected.
        if (!billingClient.isReady) return

        val historyResult = withContext(Dispatchers.IO) {
            billingClient.queryPurchaseHistory(skuType)
        }

        Log.i("Billing", historyResult.billingResult.debugMessage)

        // 0 is BillingResponseCode.OK. On any other code the previous purchaseHistory is kept, so
        // the branch below judges the old list.
        if (historyResult.billingResult.responseCode == 0) {
            purchaseHistory = historyResult.purchaseHistoryRecordList?.toMutableList() ?: mutableListOf()
        }

        if (!purchaseHistory.isNullOrEmpty()){
            val record = purchaseHistory.first()
            listener?.onPurchaseRestored(record.purchaseToken)

            val boolean = java.lang.Boolean.parseBoolean("true")
            Paper.book().write("IS_PRO",boolean)
            Defaults.value = "true"
        } else{
            listener?.onNoPurchases()

            val boolean = java.lang.Boolean.parseBoolean("false")
            Paper.book().write("IS_PRO",boolean)
            Defaults.value = "false"
        }
    }

    suspend fun querySkuDetails() {

        if (!billingClient.isReady) return

        val purchaseItemIDS = ArrayList<String>()

        // Requests details for a single product id: "pro_upgrade_" plus the remote config id when
        // isChild is set, e.g. id 3 gives pro_upgrade_3, otherwise pro_upgrade_1.
        if (TinyApplication.getRemoteConfig().isChild) {
            purchaseItemIDS += "pro_upgrade_" + TinyApplication.getRemoteConfig().id
        }else{
            purchaseItemIDS += "pro_upgrade_1"
        }

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(purchaseItemIDS).setType(skuType)
        val skurequest = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }

        Log.i("Billing", skurequest.billingResult.debugMessage)

        if (skurequest.billingResult.responseCode == 0) {
            skuDetails = skurequest.skuDetailsList?.toMutableList() ?: mutableListOf()
        }
    }
}
