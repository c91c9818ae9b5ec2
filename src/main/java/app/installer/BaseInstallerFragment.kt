/*
 * Runs the install screen that concrete installer fragments share. When the view is created, it
 * either resumes after an uninstall through reopenInstalledFile, or passes the FILE_PATH argument
 * to installFromPath and registers itself in CallbackHolder. The installer reports back through
 * the InstallCallback methods. Errors and conflicts navigate to the error screen with the file
 * path and package name. On success, if pro mode is off and an interstitial ad is loaded, the ad
 * is shown first; otherwise the success animation plays at once. Failure and the end of the
 * success animation are both logged to analytics on IO coroutines.
 */
package app.installer

import android.animation.Animator
import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextSwitcher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.installer.files.CallbackHolder
import app.installer.files.InstallCallback
import app.installer.files.IntentHandler
import app.apk.util.navigate
import app.xapk.config.Defaults
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.progressindicator.LinearProgressIndicator as ProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import com.evsarel.bundle.TinyApplication
import com.evsarel.installer.xapk.R
import io.paperdb.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseInstallerFragment :
    Fragment(R.layout.fragment_install),
    IntentHandler,
    InstallCallback {

    /**
     * Both onError and onInstallConflict navigate with this id, so overriding it reroutes both.
     */
    protected open val errorActionId: Int
        get() = R.id.action_xapkInstallerFragment_to_errorResolutionFragment

    protected open val dashboardActionId: Int
        get() = R.id.action_xapkInstallerFragment_to_dashBoardFragment2

    /**
     * Set only from the FILE_PATH argument; reopenInstalledFile does nothing while it is null.
     */
    protected var filePath: String? = null

    /**
     * Set to true just before the interstitial ad is shown in place of an immediate
     * showSuccessState call.
     */
    var successPending = false
    /**
     * Read only by onInstallConflict, to recover the package name from the archive when the
     * callback supplies none.
     */
    var apkPath = ""
    var packageId = ""
    /**
     * Lazy, so the package installer is not looked up until first access.
     */
    val packageInstallerLazy = lazy { TinyApplication.getInstance().packageManager.packageInstaller }
    val contentResolverLazy: Lazy<ContentResolver> = lazy { TinyApplication.getInstance().contentResolver }
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        // Only a stored Boolean true matches; a missing extra or one of another type falls through
        // to a fresh install.
        if (activity?.intent?.extras?.get(
                "PACKAGE_UNINSTALL_SUCCESS"
            ) == true
        ) {
            // Resets the flag so that a later view creation under the same activity intent does
            // not resume again.
            activity?.intent?.putExtra(
                "PACKAGE_UNINSTALL_SUCCESS", false
            )
            reopenInstalledFile()
        } else {
            // Without FILE_PATH no install starts, but the handler is still registered and the
            // status still reads installing.
            arguments?.getString("FILE_PATH", null)?.let {
                filePath = it
                installFromPath(it)
            }

            CallbackHolder.intentHandler = this
            requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).setText(
                getString(R.string.label_installing)
            )
        }

        // The header title is set on both paths.
        requireView().findViewById<View>(R.id.header).findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(itemCategory)
    }

    abstract val itemCategory: String

    protected abstract fun installFromPath(path: String)

    protected open fun reopenInstalledFile() {
        filePath?.let { installFromPath(it) }
    }

    /**
     * Install callbacks can arrive after the fragment is removed, and navigate and getString need
     * it attached.
     */
    override fun onError(packageId: String, message: String) {
        if (!isAdded)
            return

        val args = Bundle().apply {
            putString("FILE_PATH", filePath)
            putString("PACKAGE_NAME", packageId)
            putBoolean("REQUIRES_UNINSTALLATION", false)
            putString("ERROR_MESSAGE", message)
        }
        navigate(errorActionId, args)
        lifecycleScope.launch(Dispatchers.IO) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "INSTALLATION_STATUS")
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory)
            bundle.putString(FirebaseAnalytics.Param.SUCCESS, "FALSE")
            // The remote config id is part of the event name, so each config id logs under its own
            // event name.
            mFirebaseAnalytics.logEvent(
                "APP_INSTALLATION_FAILED " + TinyApplication.getRemoteConfig().id, bundle
            )
        }
    }

    override fun onInstallConflict(packageId: String, message: String) {
        if (!isAdded) {
            return
        }

        val args = Bundle()
        args.putString("FILE_PATH", filePath)

        // An empty packageId falls back to parsing apkPath; if that parse yields nothing,
        // PACKAGE_NAME is stored as null.
        val pkgId =
            if (packageId.isEmpty()) activity?.packageManager?.getPackageArchiveInfo(
                apkPath, 0
            )?.packageName
            else packageId
        args.putString("PACKAGE_NAME", pkgId)
        // True marks a conflict; onError stores false and also adds ERROR_MESSAGE, which is absent
        // here.
        args.putBoolean("REQUIRES_UNINSTALLATION", true)

        navigate(errorActionId, args)
    }

    override fun onInstallSuccess(packageId: String) {
        if (!isAdded) {
            return
        }
        // The listener is attached before deciding whether the ad is shown at all.
        TinyApplication.interstitialAd?.setAdListener(InterstitialAdListener(this))
        this.packageId = packageId

        // Test Lab devices and pro users never see the interstitial ad
        val application = TinyApplication.getInstance()
        // String?.toBoolean gives false for a missing setting, so only a stored "true" (any case)
        // counts.
        val isFirebaseTestLab =
            Settings.System.getString(
                application.contentResolver,
                "firebase.test.lab"
            ).toBoolean()
        // Test Lab wins. If Defaults.value is empty, the stored IS_PRO flag decides; otherwise
        // Defaults.value is parsed, where "true" means pro and "yes" does not.
        val isProMode = when {
            isFirebaseTestLab -> true.toString()
            Defaults.value.isEmpty() -> Paper.book()
                .read("IS_PRO", false).toString()

            else -> Defaults.value
        }.toBoolean()

        if (!isProMode) {
            // A null or unloaded ad skips straight to the success state, so the user is never left
            // waiting.
            if (TinyApplication.interstitialAd?.isLoaded != true) {
                showSuccessState(packageId)
                return
            }

            successPending = true
            TinyApplication.interstitialAd?.show()
        } else {
            showSuccessState(packageId)
        }
    }

    /**
     * Public and guarded again by isAdded, since it may be reached outside the install callbacks.
     */
    fun showSuccessState(packageId: String) {
        if (!isAdded)
            return

        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility =
            View.GONE
        val lottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.lottieView)
        lottieAnimationView.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
            .setText(getString(R.string.label_installation_success))
        lottieAnimationView.setAnimation(getString(R.string.lottie_success_animation_file))
        // A repeat count of zero plays the animation once, so onAnimationEnd fires once per play.
        lottieAnimationView.repeatCount = 0
        requireView().findViewById<Button>(R.id.openFileButton).setOnClickListener {
            // Packages without a launcher activity yield null, and the button then does nothing.
            val intent = activity?.packageManager?.getLaunchIntentForPackage(packageId)
            if (intent != null)
                startActivity(intent, null)
        }
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            activity?.onBackPressed()
        }

        lottieAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                onSuccessAnimationEnd()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        lottieAnimationView.playAnimation()
    }

    /**
     * The success event is logged and the action buttons are revealed only once the animation
     * finishes.
     */
    protected open fun onSuccessAnimationEnd() {
        if (!isAdded) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "INSTALLATION_STATUS")
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory)
            bundle.putString(FirebaseAnalytics.Param.SUCCESS, "TRUE")
            mFirebaseAnalytics.logEvent(
                "APP_INSTALLATION " + TinyApplication.getRemoteConfig().id, bundle
            )
        }
        requireView().findViewById<Button>(R.id.openFileButton)
            .visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
    }

    /**
     * Dismissal is mapped to a back press on the host activity.
     */
    override fun dismissDialog() {
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun handleIntent(intent: Intent) {

    }

    /**
     * The listener is cleared unconditionally, but intentHandler only while it still points here,
     * so a newer fragment's registration survives.
     */
    override fun onDetach() {
        super.onDetach()
        CallbackHolder.listener = null
        if (CallbackHolder.intentHandler == this)
            CallbackHolder.intentHandler = null
    }

    override fun onStatusMessage(packageId: String, message: String) {

    }

    override fun launchIntent(intent: Intent) {

    }
}
