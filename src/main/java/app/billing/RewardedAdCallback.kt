package app.billing

import android.util.Log
import f.g.b.b.a.l

class RewardedAdCallback : f.g.b.b.a.b0.d() {
    /**
     * Called when an ad could not be loaded.
     *
     * @param adError The error describing the failure.
     */
    override fun a(adError: l) {
        // Failures are only logged; no retry or fallback happens here.
        Log.i("ADS", "onRewardedAdFailedToLoad")
    }

    /**
     * Called when an ad loads successfully.
     */
    override fun b() {
        // Success is only logged; the loaded ad is not stored here.
        Log.i("ADS", "onRewardedAdLoaded")
    }
}
