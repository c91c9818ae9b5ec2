package app.billing

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.evsarel.bundle.SplashActivity
import kotlinx.coroutines.launch

/**
 * Listener invoked when the offline Snackbar's retry affordance triggers.
 *
 * @param activity The active [SplashActivity].
 */
class RetryClickListener(private val activity: SplashActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Set before the check starts so the next successful StartupChecker sees the retry.
        activity.retried = true
        // lifecycleScope cancels the delayed check if the splash is destroyed during the wait.
        activity.lifecycleScope.launch {
            ConnectionCheckCoroutine(activity).checkConnection()
        }
    }
}
