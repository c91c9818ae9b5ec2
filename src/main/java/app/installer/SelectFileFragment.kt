/*
 * Lets a user pick a package file, shows which one is selected, and passes its path to a
 * subclass's installFile, sometimes only after a rewarded ad. onViewCreated wires the buttons,
 * then either takes the file from the FILE_DATA argument or shows the empty picking state. The
 * picker result and the argument both set the shared selectedFile and then call showSelectedFile.
 * The install button checks the path and then either installs at once or goes through
 * playAdAndInstall, whose ad callback installs only after a reward was earned.
 */
package app.installer

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.apk.util.showChoiceDialog
import app.apk.util.showDialog
import app.ui.UriPathResolver
import app.xapk.config.Defaults
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.model.FileItem
import com.evsarel.installer.xapk.R
import io.paperdb.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts

abstract class SelectFileFragment : Fragment(R.layout.fragment_file_detail) {
    /**
     * Set by the FILE_DATA argument or by the picker result; the install paths dereference it with
     * !!, so it must be set before any install runs.
     */
    protected var selectedFile: File? = null

    /**
     * Passed to the system picker as its content filter; the default of any type can be narrowed
     * by subclasses, and the APK type also skips the ad in the install handler.
     */
    open fun getMimeType(): String {
        return mimeType
    }

    open fun getSizeLimitInMb(): Int {
        return sizeLimitInMb
    }

    open fun shouldLimitFileSize(): Boolean {
        return false
    }

    open fun isPathValid(path: String): Boolean {
        return true
    }

    abstract fun getHeaderTitle(): String

    abstract fun getFileTypeName(): String

    abstract fun installFile(path: String)

    private lateinit var analytics: FirebaseAnalytics

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(requireContext())
        // The warning dialog is shown only while the flag held by TinyApplication is true;
        // DontShowAgainListener clears it when the checkbox is ticked.
        context?.let {
            if (TinyApplication.getInstance().showXiaomiDialog) {
                val builder = MaterialAlertDialogBuilder(it)
                val view: View = LayoutInflater.from(builder.context).inflate(
                    R.layout.layout_checkbox,
                    null
                )
                val checkBox = view.findViewById<View>(R.id.skip) as CheckBox
                builder
                    .setView(view)
                    .setTitle(getString(R.string.dialog_xiaomi_title))
                    .setMessage(getString(R.string.dialog_xiaomi_body))
                    .setPositiveButton(
                        R.string.lbl_ok,
                        DontShowAgainListener(checkBox)
                    )
                    .show()
            }
        }

        requireView().findViewById<TextView>(R.id.fileSizeTextView).visibility =
            if (shouldLimitFileSize()) View.VISIBLE else View.GONE

        // The empty state hides this button and showSelectedFile shows it only after selectedFile
        // is set, which is what the !! relies on.
        requireView().findViewById<Button>(R.id.installButton).setOnClickListener {
            val path = selectedFile!!.path
            if (!isPathValid(path)) {
                showDialog(R.string.dialog_invalid_file_body, titleRes = R.string.dialog_invalid_file_title)
                return@setOnClickListener
            }
            // The value is the string "true" when the system setting firebase.test.lab reads as
            // true; otherwise it is Defaults.value, or, when that is empty, the stored IS_PRO flag
            // (default false) turned into a string.
            val testLabSetting: String?
            testLabSetting = if(!Settings.System.getString(TinyApplication.getInstance().contentResolver, "firebase.test.lab").toBoolean()){
                if(Defaults.value.isEmpty()){
                    Paper.book().read("IS_PRO", false).toString()
                }else{
                    Defaults.value
                }
            }else{
                "true"
            }
            // Installs at once when the flag string is "true" (case ignored), when no rewarded ad
            // is loaded, or when the mime type is the APK type; every other case goes through the
            // ad.
            if (testLabSetting.toBoolean() || TinyApplication.rewardedAd?.isLoaded != true || getMimeType() == "application/vnd.android.package-archive") {
                installFile(selectedFile!!.path)
            } else {
                // The explanation dialog appears only while showRequestAdDialog is set; its
                // positive action clears the flag in memory and in Paper, so it is not shown again
                // on later runs, and then plays the ad.
                if(TinyApplication.getInstance().showRequestAdDialog) {
                    showDialog(R.string.lbl_request_ad_dialog_body, R.string.lbl_request_ad_dialog_positive_button, {
                        TinyApplication.getInstance().showRequestAdDialog = false
                        Paper.book().write("SHOW_REQUEST_AD_DIALOG",false)
                        playAdAndInstall()
                    })
                }else{
                    playAdAndInstall()
                }
            }
        }
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<Button>(R.id.openFileButton).setOnClickListener {
            // On API 26 and up, without permission to install packages, the click only opens this
            // app's unknown-sources settings page and returns without opening the picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (activity?.packageManager?.canRequestPackageInstalls() == false) {
                    context?.let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !it.packageManager.canRequestPackageInstalls()) {
                            it.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                                Uri.parse(String.format("package:%s", it.packageName))
                            ))
                        }
                    }


                    return@setOnClickListener
                }
            }

            context?.let {
                // The first callback opens the system picker with getMimeType(); the second opens
                // the unknown-sources settings for this package.
                showChoiceDialog(it, {
                    filePickerLauncher.launch(getMimeType())
                }, {
                    it.startActivity(Intent().apply {
                        action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                        data = Uri.parse(String.format("package:%s", it.packageName))
                    })
                })
            }
        }

        val textSwitcher = requireView().findViewById<View>(
            R.id.header
        ).findViewById<TextSwitcher>(R.id.textSwitcher)
        textSwitcher.setText(getHeaderTitle())

        // A FileItem passed under FILE_DATA skips the empty state, for example the path
        // /sdcard/Download/game.xapk shows as game.xapk, and the early return leaves the layout
        // that showSelectedFile sets.
        arguments?.let {
            it.getParcelable<FileItem>("FILE_DATA")?.let {
                selectedFile = File(it.path)
                requireView().findViewById<TextView>(R.id.fileNameTextView)
                    .text = it.path.substringAfterLast("/")
                showSelectedFile()
                return
            }
        }

        requireView().findViewById<TextView>(R.id.fileNameTextView)
            .visibility = View.GONE
        requireView().findViewById<Button>(R.id.openFileButton)
            .visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.installButton)
            .visibility = View.GONE
        requireView().findViewById<Button>(R.id.openFileButton)
            .text = String.format(getString(R.string.select_s_file), getFileTypeName())
    }


    /**
     * Installs only from onRewardedAdClosed, and only if onUserEarnedReward ran first; when no ad
     * is held, the method returns and nothing is installed.
     */
    fun playAdAndInstall() {

        // Captured by the callback below; it is set on reward and read when the ad closes.
        var rewarded = false

        val adCallback = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() {
                Log.i("ADS", "onRewardedAdOpened")
                // Ad opened.
                TinyApplication.loadRewardedAd()
            }

            override fun onRewardedAdClosed() {
                if (rewarded) {
                    installFile(selectedFile!!.path)
                } else {
                    // A close without a reward logs an ad_impression event with success FALSE on
                    // the IO dispatcher and does not install.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "VIDEO_AD")
                        bundle.putString(
                            FirebaseAnalytics.Param.ITEM_CATEGORY,
                            getFileTypeName()
                        )
                        bundle.putString("success", "FALSE")
                        analytics.logEvent("ad_impression", bundle)
                    }
                }
                Log.i("ADS", "onRewardedAdClosed")
            }

            override fun onUserEarnedReward(rewardItem: RewardItem) {
                rewarded = true
                lifecycleScope.launch(Dispatchers.IO) {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "VIDEO_AD")
                    bundle.putString(
                        FirebaseAnalytics.Param.ITEM_CATEGORY,
                        getFileTypeName()
                    )
                    bundle.putString("success", "TRUE")
                    analytics.logEvent("ad_impression", bundle)
                }
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                Log.i("ADS", "onRewardedAdFailedToShow")
                // Ad failed to display
            }
        }
        val rewardedAd = TinyApplication.rewardedAd ?: return
        rewardedAd.show(activity, adCallback)

    }

    private val sizeLimitInMb: Int = 1000
    private val mimeType: String = "*/*"
    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created, as
     * registration requires. A null Uri or an unresolved path is ignored without a message.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent(), ActivityResultCallback {
        it?.let {
            val path = UriPathResolver.getPath(context, it)
            if (path != null) {
                // The text after the last dot must equal getFileTypeName() exactly: /sdcard/a.xapk
                // gives xapk, and a path with no dot compares the whole path and so fails, which
                // shows the error toast.
                if (path.substringAfterLast(".") == getFileTypeName()){
                    selectedFile = File(path)
                    requireView().findViewById<TextView>(R.id.fileNameTextView)
                        .text = path.substringAfterLast("/")
                    showSelectedFile()
                }else{
                    Toast.makeText(
                        context,
                        String.format(getString(R.string.error_msg_select_s_file),getFileTypeName()),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    })

    /**
     * Moves the image up and shows the file name, relabels the picker button as "select another"
     * and dims it, and shows the styled install button; open for subclasses to add to.
     */
    open fun showSelectedFile() {
        (requireView().findViewById<View>(R.id.imageView).layoutParams as ConstraintLayout.LayoutParams).apply {
            verticalBias = 0.35f
            requireView().findViewById<View>(R.id.imageView).layoutParams = this
        }
        requireView().findViewById<TextView>(R.id.fileNameTextView)
            .visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.openFileButton)
            .visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.openFileButton)
            .text = getString(R.string.select_another_file)
        requireView().findViewById<Button>(R.id.openFileButton).alpha = 0.7f
        requireView().findViewById<Button>(R.id.installButton)
            .visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.installButton).alpha = 0.8f
        requireView().findViewById<Button>(R.id.installButton).background = requireContext().getDrawable(
            R.drawable.gradient_background_stroke
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // The size text is filled in only when the subclass limits file size, which matches the
        // visibility set in onViewCreated.
        if (shouldLimitFileSize()) {
            requireView().findViewById<TextView>(R.id.fileSizeTextView)
                .text = String.format(
                getString(R.string.max_file_size, getSizeLimitInMb())
            )
        }
        // Clears the hosting activity's intent data on every resume, so later reads of that intent
        // see no URI.
        activity?.intent?.data = null
    }

    private class DontShowAgainListener(private val checkBox: CheckBox?) :
        DialogInterface.OnClickListener {

        /**
         * Persists the opt-out under TinyApplication's key and clears the in-memory flag only when
         * the box is ticked; the dialog is dismissed either way.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {

            if (checkBox?.isChecked == true) {
                TinyApplication.getInstance().showXiaomiDialog = false
                Paper.book().write(TinyApplication.SHOW_XIAOMI_DIALOG, false)
            }
            dialog?.dismiss()
        }
    }
}
