package app.installer

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.evsarel.bundle.TinyApplication
import f.g.b.b.a.c
import f.g.b.b.a.e
import f.g.b.b.a.l
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InterstitialAdListener internal constructor(private val fragment: BaseInstallerFragment) : c() {
    override fun l() {
    }

    override fun r(adError: l) {
    }

    override fun C() {
        // Queue up the next interstitial as soon as this one is shown
        TinyApplication.interstitialAd?.a(e(e.a()))
        // Logging is tied to the fragment's lifecycleScope, so it is cancelled if the fragment is
        // destroyed before it runs.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            val bundle = Bundle()
            bundle.putString("item_id", "INTERSTITIAL_AD")
            bundle.putString("item_category", fragment.itemCategory)
            bundle.putString("success", "TRUE")
            fragment.firebaseAnalytics.a("ad_impression", bundle)
        }
    }

    override fun v() {
    }

    override fun d() {
        // The flag is cleared right after, so showSuccessState runs at most once per pending
        // check.
        if (fragment.remoteCheckPending) {
            fragment.showSuccessState(fragment.packageId)
            fragment.remoteCheckPending = false
        }
    }

    override fun x() {
    }
}
