package app.billing

import com.evsarel.bundle.SplashActivity
import f.g.b.d.a.h.p_2
import kotlin.jvm.internal.Ref

/**
 * Listens for the result of fetching the Google Play app update info.
 *
 * @param activity The parent [SplashActivity] to continue its lifecycle upon completion.
 * @param infoHolder Holder that receives the fetched update info.
 */
class AppUpdateListener(
    private val activity: SplashActivity,
    private val infoHolder: Ref.ObjectRef<f.g.b.d.a.a.a?>
) : f.g.b.d.a.h.a<f.g.b.d.a.a.a> {

    override fun a(it: p_2<f.g.b.d.a.a.a>) {
        // Check whether the task has completed.
        val complete = synchronized(it.a) { it.c }
        // Every path, including an incomplete task or an exception, ends in startMainActivity, so
        // the splash never stalls here.
        if (complete) {
            try {
                infoHolder.element = it.e()
                if (infoHolder.element != null) {
                    val info: f.g.b.d.a.a.a = it.e()
                    // Start an update flow when an update is available and an update type is allowed.
                    if (info.o() == 2 && (info.j(f.g.b.d.a.a.c.c(1)) != null || info.j(f.g.b.d.a.a.c.c(0)) != null)) {
                        // When a() is a multiple of ten, for example 20 or 30, retryCount is reset
                        // to 1 before being passed on.
                        if (infoHolder.element!!.a() % 10 == 0) {
                            activity.retryCount = 1
                        }
                        val updateInfo: f.g.b.d.a.a.a = it.e()
                        f.g.b.c.a.g(activity.baseContext).b(updateInfo, activity.retryCount, activity, 1)
                    }
                }
                SplashActivity.startMainActivity(activity)
            } catch (e: Exception) {
                // Log the exception and continue app execution.
                it.d()?.printStackTrace()
                e.printStackTrace()
                SplashActivity.startMainActivity(activity)
            }
        } else {
            SplashActivity.startMainActivity(activity)
        }
    }
}
