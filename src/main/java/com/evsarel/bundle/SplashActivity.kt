package com.evsarel.bundle

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.billing.BoundedTask
import app.billing.ConnectionCheckCoroutine
import com.evsarel.installer.xapk.R
import com.google.android.play.core.install.model.AppUpdateType
import kotlinx.coroutines.launch

/**
 * Launcher screen: checks the network, then the Play update, then opens [MainActivity].
 */
class SplashActivity : BoundedTask(R.layout.activity_splash) {
    /** Update type handed to the Play update flow. */
    var updateType = AppUpdateType.FLEXIBLE
    /** Set by the retry action of the offline snackbar. */
    var retried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lifecycleScope cancels the check when the activity is destroyed.
        lifecycleScope.launch {
            ConnectionCheckCoroutine(this@SplashActivity).checkConnection()
        }
    }

    companion object {
        fun startMainActivity(activity: SplashActivity) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
            // finish removes the splash screen, so Back from the main screen does not return to
            // it.
            activity.finish()
        }
    }
}
