/*
 * Shows a how-it-works screen and forwards the FILE_PATH argument to the installer screen. If the
 * checkbox is ticked when install is pressed, it first writes false under
 * SHOW_BUNDLE_INSTALLATION_STEPS in Paper's default book.
 */
package com.evsarel.bundle.aab

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextSwitcher
import androidx.fragment.app.Fragment
import app.apk.util.navigate
import com.evsarel.installer.xapk.R
import io.paperdb.Paper

class AabInstallerInfoFragment : Fragment(R.layout.fragment_how) {
    /**
     * Stays empty when the argument is missing, and is then forwarded as is.
     */
    private var filePath : String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextSwitcher>(R.id.textSwitcher).setText("How it works?")
        arguments?.let {
            val filePathArg = it.getString("FILE_PATH", null)
            if (filePathArg != null) filePath = filePathArg
        }
        requireView().findViewById<Button>(R.id.installButton).setOnClickListener {
            val checked: Boolean = requireView().findViewById<CheckBox>(R.id.checkbox).isChecked
            if (checked && isAdded) {
                Paper.book().write("SHOW_BUNDLE_INSTALLATION_STEPS", false)
            }
            val args = Bundle()
            args.putString("FILE_PATH", filePath)
            navigate(
                R.id.action_aabInstallerInfoFragment_to_aabInstallerFragment,
                args)
        }
    }
}
