package com.evsarel.bundle

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.billing.BannerAdLoader
import app.installer.files.CallbackHolder
import com.evsarel.installer.xapk.R
import com.google.android.gms.ads.AdView

/**
 * Hosts the navigation graph (dashboard first) above the banner ad.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main) {
    val adView: AdView
        get() = findViewById(R.id.adView)

    /** True while a screen that shows no ads is in front. */
    var adsHidden = false
        set(value) {
            field = value
            // The setter shows the banner again on false, even for a pro user.
            adView.visibility = if (value) View.GONE else View.VISIBLE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set in super.onCreate, so its views exist when the loader runs.
        BannerAdLoader(this).run()
    }

    /** Install session results come back here and go on to the installer screen. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With no handler registered, the result intent is dropped.
        CallbackHolder.intentHandler?.handleIntent(intent)
    }

    /** A pro user sees the pro logo and no banner. */
    fun setLogoAndAdVisible(isPro: Boolean) {
        findViewById<View>(R.id.logo).visibility = if (isPro) View.VISIBLE else View.GONE
        // The banner shows only when the user is not pro and no screen hides ads.
        adView.visibility = if (isPro || adsHidden) View.GONE else View.VISIBLE
    }
}
