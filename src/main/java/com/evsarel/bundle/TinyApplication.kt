package com.evsarel.bundle

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.evsarel.bundle.model.FileItem
import com.evsarel.bundle.model.remote.RemoteConfig
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import app.billing.RewardedAdCallback
import io.paperdb.Paper

/**
 * Application: sets up Paper, Firebase and the ads, and holds the state that the screens share.
 */
class TinyApplication : Application() {
    var showXiaomiDialog = true
    var showRequestAdDialog = true
    private var items: MutableList<FileItem> = arrayListOf()

    /** The last scan's results, shown again when a scan screen comes back. */
    val fileItems: MutableList<FileItem>
        get() = items

    fun setFileItems(list: List<FileItem>) {
        // This copies the list, so later changes to the caller's list do not show here.
        items = list.toMutableList()
    }

    override fun onCreate() {
        super.onCreate()
        // getInstance reads this lateinit field, so it throws if called before onCreate runs.
        application = this
        // Paper must be initialised before the book reads below.
        Paper.init(this)
        // The theme chosen in the settings ("MODE"); "Auto" keeps the system's.
        when (Paper.book().read("MODE", "Auto")) {
            "Night" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "Light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // When nothing has been stored, the dialog shows.
        showXiaomiDialog = Paper.book().read(SHOW_XIAOMI_DIALOG, true)
        showRequestAdDialog = Paper.book().read("SHOW_REQUEST_AD_DIALOG", true)
        FirebaseApp.initializeApp(this)
        // The ads SDK is initialised before the first ad loads below.
        MobileAds.initialize(this)
        initInterstitialAd()
        loadRewardedAd()
    }

    companion object {
        const val SHOW_XIAOMI_DIALOG = "SHOW_XIAOMI_DIALOG"
        private lateinit var application: TinyApplication
        private var remoteConfig: RemoteConfig? = null

        /** Index of the dashboard tab to select. */
        var selectedTabIndex = 0
        var interstitialAd: InterstitialAd? = null
        var rewardedAd: RewardedAd? = null

        /**
         * Valid only after onCreate has set the instance.
         */
        fun getInstance(): TinyApplication = application

        /** The settings file shipped in assets, read once. */
        fun getRemoteConfig(): RemoteConfig = remoteConfig ?: application.assets.open("remote_config.json")
            .reader().use { Gson().fromJson(it, RemoteConfig::class.java) }.also { remoteConfig = it }

        fun initInterstitialAd() {
            // Each call replaces the previous ad object with a new one and starts a fresh load.
            interstitialAd = InterstitialAd(application).apply {
                adUnitId = "ca-app-pub-3940256099942544/1033173712"
                loadAd(AdRequest.Builder().build())
            }
        }

        fun loadRewardedAd() {
            // Each call replaces the previous rewarded ad and starts a fresh load.
            rewardedAd = RewardedAd(application, "ca-app-pub-3940256099942544/5224354917").apply {
                loadAd(AdRequest.Builder().build(), RewardedAdCallback())
            }
        }
    }
}
