package app.billing

import android.util.Log
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdCallback : RewardedAdLoadCallback() {
    /**
     * Called when an ad could not be loaded.
     *
     * @param errorCode The error code describing the failure.
     */
    override fun onRewardedAdFailedToLoad(errorCode: Int) {
        // Failures are only logged; no retry or fallback happens here.
        Log.i("ADS", "onRewardedAdFailedToLoad")
    }

    /**
     * Called when an ad loads successfully.
     */
    override fun onRewardedAdLoaded() {
        // Success is only logged; the loaded ad is not stored here.
        Log.i("ADS", "onRewardedAdLoaded")
    }
}
