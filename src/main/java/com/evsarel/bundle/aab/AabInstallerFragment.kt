/*
 * Drives the install of a bundle file. installFromPath connects the view model's LiveData to
 * observers built with this fragment, then launches uploadFileToServer, which fills those values
 * as it works. When dismissDialog finds a non-empty apkPath, it shows an install button, and
 * installFile hands the APK to InstallApkCoroutine on the IO dispatcher. Each entry point returns
 * early when the fragment is not added, because each one calls requireView.
 */
package com.evsarel.bundle.aab

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextSwitcher
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.progressindicator.LinearProgressIndicator as ProgressIndicator
import com.evsarel.bundle.TinyApplication
import com.evsarel.installer.xapk.R
import com.shuhart.stepview.StepView
import app.apk.util.getApkAppIcon
import app.installer.BaseInstallerFragment
import app.installer.InstallApkCoroutine
import app.installer.aab.AabInstallerViewModel
import app.installer.aab.FileObserver
import app.installer.aab.ProgressObserver
import app.installer.aab.uploadFileToServer
import app.installer.files.CallbackHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.installer.aab.IndexedMessageObserver
import app.installer.aab.IndexedObserver
import java.io.File

class AabInstallerFragment : BaseInstallerFragment() {
    /**
     * Scoped to this fragment through viewModels(), so the LiveData and apkPath survive
     * configuration changes but not the fragment's removal.
     */
    private val viewModel: AabInstallerViewModel by viewModels()

    override val itemCategory: String get() = getString(R.string.label_aab)

    override val errorActionId: Int get() = R.id.action_aabInstallerFragment_to_errorResolutionFragment

    override fun installFromPath(path: String) {
        if (!isAdded) return
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).setText(getString(R.string.label_installing))
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).playAnimation()

        // Observe LiveData for UI updates
        viewModel.stage.observe(this, IndexedObserver(0, this))
        viewModel.progress.observe(this, IndexedObserver(1, this))
        viewModel.downloadProgress.observe(this, IndexedObserver(2, this))
        viewModel.statusMessage.observe(this, IndexedMessageObserver(0, this))

        viewModel.isUploading.observe(this, ProgressObserver(this))
        viewModel.apkFile.observe(this, FileObserver(this))
        viewModel.errorMessage.observe(this, IndexedMessageObserver(1, this))
        viewModel.saveStatus.observe(this, IndexedMessageObserver(2, this))


        // Upload on the main dispatcher: the upload sets LiveData values, and the network calls
        // run on their own threads.
        viewModel.viewModelScope.launch {
            uploadFileToServer(viewModel, path)
        }

        requireView().findViewById<StepView>(R.id.stepView).visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).playAnimation()
        if (TinyApplication.getRemoteConfig().moveMainLogoToLeft) {
            requireView().findViewById<LottieAnimationView>(R.id.lottieView).frame = 222
        }
    }

    /**
     * Runs after the success animation: it swaps the cancel button for the open-file button and
     * marks the step view done.
     */
    override fun onSuccessAnimationEnd() {
        if (isAdded) {
            requireView().findViewById<Button>(R.id.openFileButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.cancelButton).visibility = View.GONE
            requireView().findViewById<StepView>(R.id.stepView).done(true)
        }
    }

    override fun reopenInstalledFile() {
        if (!isAdded) return

        // Copied to a local so the null check below can smart-cast it; a property read could not
        // be smart-cast.
        val filePath = filePath
        // Once an APK has been made, the file is not uploaded and converted again.
        if (filePath != null && viewModel.apkPath.isEmpty()) {
            installFromPath(filePath)
        }

        requireView().findViewById<StepView>(R.id.stepView).visibility = View.VISIBLE
        // Pushing these values into the LiveData lets the observers registered in installFromPath
        // redraw the UI at stage 3, as though the upload had just reached it.
        viewModel.isUploading.value = true
        viewModel.statusMessage.value = "Installing.."
        viewModel.stage.value = 3
        if (viewModel.apkPath.isNotEmpty()) {
            viewModel.apkFile.value = File(viewModel.apkPath)
        }
    }

    override fun dismissDialog() {
        if (!isAdded) return
        // Reads the fragment's own apkPath, not viewModel.apkPath; an empty value means nothing is
        // ready to install, and the user is sent back.
        val apkPath = apkPath
        if (apkPath.isNotEmpty()) {
            val apkFile = File(apkPath)
            requireView().findViewById<Button>(R.id.openFileButton).visibility = View.GONE
            requireView().findViewById<Button>(R.id.installFileButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.installFileButton).setOnClickListener {
                requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).setText(getString(R.string.label_installing))
                installFile()
            }
            requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).setText(getString(R.string.label_ready_to_install))
            requireView().findViewById<LottieAnimationView>(R.id.lottieView).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageView).setImageBitmap(
                apkFile.getApkAppIcon(
                    activity?.packageManager!!
                )
            )
            requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility = View.GONE
        } else {
            activity?.onBackPressed()
        }
    }

    fun installFile() {
        if (!isAdded) return
        requireView().findViewById<Button>(R.id.installFileButton).visibility = View.GONE
        requireView().findViewById<Button>(R.id.openFileButton).visibility = View.GONE
        val file = File(apkPath)

        // Set before the install coroutine starts, so the holder already points at this fragment
        // when the install runs.
        CallbackHolder.listener = this
        // Launched in the view lifecycle scope, so leaving the screen cancels the install
        // coroutine. The IO dispatcher keeps the install work off the main thread, while the UI
        // changes below run at once.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                InstallApkCoroutine(this@AabInstallerFragment, Uri.fromFile(file)).run()
            }
        }

        requireView().findViewById<LottieAnimationView>(R.id.lottieView).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageView).setImageBitmap(
            file.getApkAppIcon(
                activity?.packageManager!!
            )
        )

        // Hiding the bar, switching it to indeterminate and showing it again makes it reappear in
        // indeterminate mode instead of changing while visible.
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility = View.GONE
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).isIndeterminate = true
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility = View.VISIBLE
    }
}
