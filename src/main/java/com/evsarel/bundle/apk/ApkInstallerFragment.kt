/*
 * Installs a single APK from a file path and resets the progress UI when an intent arrives.
 * installFromPath shows the installing status and registers this fragment as the shared
 * CallbackHolder listener. It then runs InstallApkCoroutine on the IO dispatcher inside the view's
 * lifecycle scope.
 */
package com.evsarel.bundle.apk

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextSwitcher
import androidx.lifecycle.lifecycleScope
import app.installer.files.CallbackHolder
import app.installer.BaseInstallerFragment
import app.installer.InstallApkCoroutine
import kotlinx.coroutines.Dispatchers
import com.google.android.material.progressindicator.LinearProgressIndicator as ProgressIndicator
import com.evsarel.installer.xapk.R
import java.io.File
import kotlinx.coroutines.launch

class ApkInstallerFragment : BaseInstallerFragment() {
    override val itemCategory: String get() {
        return getString(R.string.label_apk)
    }

    override fun installFromPath(path: String) {
        // Set initial status message
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).setText(getString(R.string.label_installing))
        
        // The listener is registered before the coroutine starts, so callbacks raised during
        // installation can reach this fragment.
        CallbackHolder.listener = this
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            InstallApkCoroutine(this@ApkInstallerFragment, Uri.fromFile(File(path))).run()
        }
    }
    
    override fun handleIntent(intent: Intent) {
        // Hides the indicator, switches it to indeterminate and shows it again. The intent's
        // content is not read.
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility = View.GONE
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).isIndeterminate = true
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility = View.VISIBLE
    }

    override val errorActionId: Int get() {
        return R.id.action_apkInstallerFragment_to_errorResolutionFragment
    }
}
