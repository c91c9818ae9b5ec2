package app.billing

import android.content.res.TypedArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.evsarel.bundle.SplashActivity
import com.evsarel.bundle.TinyApplication
import com.evsarel.installer.xapk.R
import f.g.b.c.z.o_2
import f.g.b.c.z.p_2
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

            val inflater = LayoutInflater.from(target.context)
            val attributes: TypedArray = target.context.obtainStyledAttributes(Snackbar.t)
            // Both attributes must resolve, not -1, for the material layout; otherwise the design
            // layout is used.
            val snackbarBackgroundResId = attributes.getResourceId(0, -1)
            val snackbarTextAppearanceResId = attributes.getResourceId(1, -1)
            attributes.recycle()

            val layoutId = if (snackbarBackgroundResId != -1 && snackbarTextAppearanceResId != -1) {
                R.layout.mtrl_layout_snackbar_include
            } else {
                R.layout.design_layout_snackbar_include
            }
            val content = inflater.inflate(layoutId, target, false) as SnackbarContentLayout

            val snackbar = Snackbar(target, content, content)

            val contentLayout = snackbar.c_3.getChildAt(0) as SnackbarContentLayout
            contentLayout.getMessageView().text = text
            // -2 keeps the snackbar on screen until dismissed, so the retry action stays reachable
            // while offline.
            snackbar.e = -2  // Set to indefinite duration

            val actionText: CharSequence? = "Retry"
            @Suppress("KotlinUnnecessaryLocalVariable") val listener: View.OnClickListener = RetryClickListener(activity)
            val actionView: TextView = (snackbar.c_3.getChildAt(0) as SnackbarContentLayout).actionView

            // The literal is never empty, so the visible-action branch is the one taken.
            if (actionText.isNullOrEmpty()) {
                actionView.visibility = View.GONE
                actionView.setOnClickListener(null)
                snackbar.s = false
            } else {
                snackbar.s = true
                actionView.visibility = View.VISIBLE
                actionView.text = actionText
                actionView.setOnClickListener(o_2(snackbar, listener))
            }

            // Show the snackbar through the snackbar manager: refresh it if it is current, otherwise queue it
            val manager = p_2.b()
            val duration = snackbar.i()
            val callback = snackbar.n_3
            // All manager state changes stay under its lock so shown and queued records do not
            // race with other snackbars.
            synchronized(manager.a) {
                // If this callback is already showing, only its duration is refreshed and its
                // pending timeout restarted.
                if (manager.c(callback)) {
                    val current = manager.c
                    current.b = duration
                    manager.b.removeCallbacksAndMessages(current)
                    manager.g(manager.c)
                    return
                }
                if (manager.d(callback)) {
                    manager.d.b = duration
                } else {
                    manager.d = p_2.c(duration, callback)
                }
                val current = manager.c
                // A current snackbar that is still being dismissed keeps its place; the queued one
                // shows after it.
                if (current != null && manager.a(current, 4)) {
                    return
                }
                manager.c = null
                manager.h()
                return
            }
        }
        // navigated is set only by the retry button, so the interstitial is prepared only after a
        // retry.
        if (activity.navigated) {
            TinyApplication.initInterstitialAd()
        }
        val checkerCreator = f.g.b.c.a.g(activity.baseContext)
        val updateManager = checkerCreator.a()

        val infoHolder = Ref.ObjectRef<f.g.b.d.a.a.a?>()
        val listener = AppUpdateListener(activity, infoHolder)
        // Register the listener on the main-thread executor
        val executor: Executor = f.g.b.d.a.h.d.a
        // The listener runs on this executor, so AppUpdateListener may start activities directly.
        updateManager.b.a(f.g.b.d.a.h.f_2(executor, listener))
        updateManager.c()
    }
}
