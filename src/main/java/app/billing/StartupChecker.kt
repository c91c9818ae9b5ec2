package app.billing

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.evsarel.bundle.SplashActivity
import com.evsarel.bundle.TinyApplication
import com.evsarel.installer.xapk.R
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.tasks.TaskExecutors
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

/**
 * Shows a retry snackbar when there is no network connection,
 * otherwise asks Google Play for the app update info.
 *
 * @param activity The current running instance inside [SplashActivity].
 * @param connected Whether the socket check succeeded.
 */
class StartupChecker(private val activity: SplashActivity, private val connected: Boolean) : Runnable {

    override fun run() {
        if (!connected) {
            val text: String = activity.getString(R.string.err_check_net_connection)
            val coordinatorLayout: CoordinatorLayout? = activity.findViewById(R.id.coordinatorLayout)
            // Find a suitable parent for the Snackbar's view
            var parent: View? = coordinatorLayout
            var target: ViewGroup? = null
            // Walks up from the coordinator toward the root, keeping the nearest FrameLayout as a
            // fallback until a CoordinatorLayout or the content frame ends the search.
            do {
                if (parent is CoordinatorLayout) {
                    // We've found a CoordinatorLayout, use it
                    target = parent
                    break
                }
                if (parent is FrameLayout) {
                    if (parent.id == android.R.id.content) {
                        // The content view ends the search
                        target = parent
                        break
                    }
                    // Keep this FrameLayout as a fallback
                    target = parent
                }
                // A parent that is not a View, such as the view root, ends the loop with the last
                // fallback kept.
                if (parent != null) {
                    val parentParent = parent.parent
                    parent = if (parentParent is View) parentParent else null
                }
            } while (parent != null)

            if (target == null) {
                // Only reached when no CoordinatorLayout or FrameLayout exists on the path, for
                // example when the lookup above returned null.
                throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
            }

            // Snackbar.make picks the snackbar's layout from the theme. -2 keeps the snackbar on
            // screen until dismissed, so the retry action stays reachable while offline.
            val snackbar = Snackbar.make(target, text, Snackbar.LENGTH_INDEFINITE)

            val actionText: CharSequence? = "Retry"
            @Suppress("KotlinUnnecessaryLocalVariable") val listener: View.OnClickListener = RetryClickListener(activity)

            // The literal is never empty, so the visible-action branch is the one taken.
            if (actionText.isNullOrEmpty()) {
                snackbar.setAction(null, null)
            } else {
                snackbar.setAction(actionText, listener)
            }

            // Show the snackbar through the snackbar manager: refresh it if it is current, otherwise queue it
            snackbar.show()
            return
        }
        // retried is set only by the retry button, so the interstitial is prepared only after a
        // retry.
        if (activity.retried) {
            TinyApplication.initInterstitialAd()
        }
        val appUpdateManager = AppUpdateManagerFactory.create(activity.baseContext)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        val infoHolder = Ref.ObjectRef<AppUpdateInfo?>()
        val listener = AppUpdateListener(activity, infoHolder)
        // Register the listener on the main-thread executor
        val executor: Executor = TaskExecutors.MAIN_THREAD
        // The listener runs on this executor, so AppUpdateListener may start activities directly.
        appUpdateInfoTask.addOnCompleteListener(executor, listener)
    }
}
