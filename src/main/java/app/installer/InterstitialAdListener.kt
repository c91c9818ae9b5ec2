/*
 * Handles interstitial ad events for a BaseInstallerFragment. When an ad opens, the next ad is
 * preloaded and an ad_impression analytics event is logged on the IO dispatcher. When the ad
 * closes, the fragment's deferred success state is shown if successPending is set. The other
 * callbacks do nothing.
 */
package app.installer

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.evsarel.bundle.TinyApplication
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InterstitialAdListener internal constructor(private val fragment: BaseInstallerFragment) : AdListener() {
    override fun onAdClicked() {
    }

    override fun onAdFailedToLoad(errorCode: Int) {
    }

    override fun onAdOpened() {
        // Queue up the next interstitial as soon as this one is shown
        TinyApplication.interstitialAd?.loadAd(AdRequest.Builder().build())
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            val bundle = Bundle()
            bundle.putString("item_id", "INTERSTITIAL_AD")
            bundle.putString("item_category", fragment.itemCategory)
            bundle.putString("success", "TRUE")
            fragment.mFirebaseAnalytics.logEvent("ad_impression", bundle)
        }
    }

    override fun onAdLoaded() {
    }

    override fun onAdClosed() {
        if (fragment.successPending) {
            fragment.showSuccessState(fragment.packageId)
            // Clearing the flag keeps a later ad close from showing the success state again.
            fragment.successPending = false
        }
    }

    override fun onAdLeftApplication() {
    }
}
