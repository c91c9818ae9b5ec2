/*
 * Loads a banner ad into the adView view and, once an ad loads, decides whether that view stays
 * visible. onAdLoaded launches an IO coroutine that only posts BannerVisibilityTask back to the UI
 * thread, which hides the view when adsHidden is set or a pro status applies.
 */
package app.billing

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.evsarel.bundle.MainActivity
import com.evsarel.bundle.TinyApplication
import com.evsarel.installer.xapk.R
import app.xapk.config.Defaults
import android.provider.Settings
import android.view.View
import androidx.lifecycle.lifecycleScope
import io.paperdb.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads the banner advertisement and manages its visibility state.
 */
class BannerAdLoader(private val activity: MainActivity) : Runnable {

    /**
     * Initializes and loads the ad; assigns the [BannerAdListener] for visibility toggles.
     */
    override fun run() {
        val adView: AdView? = activity.findViewById(R.id.adView)
        // Without the view, nothing is requested and no listener is attached.
        if (adView != null) {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
        adView?.adListener = BannerAdListener()
    }

    /**
     * Listener that updates the banner's visibility once an ad has loaded.
     */
    inner class BannerAdListener : AdListener() {
        override fun onAdLoaded() {
            activity.lifecycleScope.launch(Dispatchers.IO) { runBannerAdCoroutine() }
        }

        private fun runBannerAdCoroutine() {
            activity.runOnUiThread(BannerVisibilityTask())
        }

        private inner class BannerVisibilityTask : Runnable {
            override fun run() {
                if (activity.adsHidden) {
                    activity.findViewById<View>(R.id.adView).visibility = View.GONE
                } else {
                    val view: View = activity.findViewById(R.id.adView)
                    // A missing setting reads as null, which toBoolean turns into false.
                    val isTest = Settings.System.getString(TinyApplication.getInstance().contentResolver, "firebase.test.lab").toBoolean()
                    // Test lab forces "true"; otherwise a non-empty Defaults.value wins over
                    // IS_PRO, so "false" there shows the ad even when IS_PRO is stored as true.
                    val retrievedPro = if (isTest) "true" else if (Defaults.value.isEmpty()) Paper.book().read("IS_PRO", false).toString() else Defaults.value
                    // Any value other than exactly "true" leaves the banner visible.
                    view.visibility = if (retrievedPro == "true") View.GONE else View.VISIBLE
                }
            }
        }
    }
}
