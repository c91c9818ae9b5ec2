package app.billing

import com.evsarel.bundle.SplashActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import kotlin.jvm.internal.Ref

/**
 * Listens for the result of fetching the Google Play app update info.
 *
 * @param activity The parent [SplashActivity] to continue its lifecycle upon completion.
 * @param infoHolder Holder that receives the fetched update info.
 */
class AppUpdateListener(
    private val activity: SplashActivity,
    private val infoHolder: Ref.ObjectRef<AppUpdateInfo?>
) : OnCompleteListener<AppUpdateInfo> {

    override fun onComplete(it: Task<AppUpdateInfo>) {
        // Check whether the task has completed.
        val complete = it.isComplete
        // Every path, including an incomplete task or an exception, ends in startMainActivity, so
        // the splash never stalls here.
        if (complete) {
            try {
                infoHolder.element = it.result
                if (infoHolder.element != null) {
                    val info: AppUpdateInfo = it.result
                    // Start an update flow when an update is available and an update type is allowed.
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) || info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))) {
                        // When availableVersionCode() is a multiple of ten, for example 20 or 30, updateType is set
                        // to IMMEDIATE before being passed on.
                        if (infoHolder.element!!.availableVersionCode() % 10 == 0) {
                            activity.updateType = AppUpdateType.IMMEDIATE
                        }
                        val updateInfo: AppUpdateInfo = it.result
                        AppUpdateManagerFactory.create(activity.baseContext).startUpdateFlowForResult(updateInfo, activity.updateType, activity, 1)
                    }
                }
                SplashActivity.startMainActivity(activity)
            } catch (e: Exception) {
                // Log the exception and continue app execution.
                it.exception?.printStackTrace()
                e.printStackTrace()
                SplashActivity.startMainActivity(activity)
            }
        } else {
            SplashActivity.startMainActivity(activity)
        }
    }
}
