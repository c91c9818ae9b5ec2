/*
 * Lets the user pick an .aab file and checks its size against a Pro flag before passing the path
 * on. The Pro flag is taken from the device's test-lab setting first, then a non-empty
 * Defaults.value, then the stored IS_PRO entry. getSizeLimitInMb and isPathValid both work it out
 * the same way. installFile sends an accepted path as FILE_PATH either to an info screen or
 * straight to the installer, based on a preference read once when the fragment is created.
 */
package com.evsarel.bundle.aab

import android.os.Bundle
import android.provider.Settings
import app.xapk.config.Defaults
import app.installer.SelectFileFragment
import app.apk.util.navigate
import app.apk.util.sizeInKb
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evsarel.bundle.TinyApplication
import com.evsarel.installer.xapk.R
import io.paperdb.Paper
import java.io.File

class SelectAabFileFragment : SelectFileFragment() {

    private val labelTitle by lazy {
        getString(R.string.label_aab)
    }
    private val extensionTitle by lazy {
        getString(R.string.extension_aab)
    }
    
    // Read the onboarding preference
    private var showInstallSteps: Boolean = Paper.book().read("SHOW_BUNDLE_INSTALLATION_STEPS", true)

    /**
     * Returns 75 unless the Pro flag string parses as true, then 200. toBoolean ignores case and
     * treats any other text, including null from a missing setting, as false.
     */
    override fun getSizeLimitInMb(): Int {
        val isTest = Settings.System.getString(TinyApplication.getInstance().contentResolver, "firebase.test.lab").toBoolean()
        var isPro: String = if (isTest) {
            "true"
        } else {
            if (Defaults.value.isEmpty()) Paper.book().read("IS_PRO", false).toString() else Defaults.value
        }
        return if (!isPro.toBoolean()) {
            75// Default limit for non-Pro users
        } else {
            200 // Higher limit for Pro users
        }
    }

    override fun shouldLimitFileSize(): Boolean = true

    override fun getFileTypeName(): String {
        return extensionTitle
    }

    override fun getHeaderTitle(): String {
        return labelTitle
    }

    override fun installFile(filePath: String) {
        // The flag is read when the fragment is constructed and is not reassigned in this class,
        // so the choice of screen is fixed for this instance.
        if (showInstallSteps) {
            navigate(R.id.action_selectAabFileFragment_to_aabInstallerInfoFragment, Bundle().apply {
                putString("FILE_PATH", filePath)
            })
        } else {
            navigate(R.id.action_selectAabFileFragment_to_aabInstallerFragment, Bundle().apply {
                putString("FILE_PATH", filePath)
            })
        }
    }

    override fun isPathValid(filePath: String): Boolean {
        val file = File(filePath)

        // Converts the kilobyte size to megabytes, for example 102400 KB gives 100.
        val fileSize = file.sizeInKb / 1024 // in MB
        val maxSize75: Int = 75
        val maxSize200: Int = 200

        val isTest = Settings.System.getString(TinyApplication.getInstance().contentResolver, "firebase.test.lab").toBoolean()
        val isProString = if (isTest) {
            "true"
        } else {
            if (Defaults.value.isEmpty()) Paper.book().read("IS_PRO", false).toString() else Defaults.value
        }

        // The free-tier rejection needs the flag to be exactly the text "false". A 100 MB file
        // here opens the upsell dialog and is refused. A 150 MB file with Pro falls through and is
        // accepted.
        if (isProString == "false" && fileSize > maxSize75 && fileSize <= maxSize200) {
            context?.let {
                MaterialAlertDialogBuilder(it).apply {
                    setTitle("File Too large!")
                    setMessage("Please select a file smaller than ${getSizeLimitInMb()}MB. Get Pro to upload larger files up to ${maxSize200}MB.")
                    setPositiveButton("Get Pro") { dialog, _ ->
                        this@SelectAabFileFragment.navigate(R.id.action_selectAabFileFragment_to_getProFragment, Bundle().apply {
                            putBoolean("AWAITS_RESULT", true)
                        })
                        dialog.dismiss()
                    }
                    setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    show()
                }
            }
            return false
        } else if (fileSize > maxSize200) {
            // With no context the dialog is skipped, but false is still returned.
            context?.let {
                MaterialAlertDialogBuilder(it).apply {
                    setTitle("File Too large!")
                    setMessage("Please select a file smaller than ${maxSize75}MB & ${maxSize200}MB with Pro.")
                    setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    show()
                }
            }
            return false
        }
        return true
    }
}
