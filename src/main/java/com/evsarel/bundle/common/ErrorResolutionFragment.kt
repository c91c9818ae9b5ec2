/*
 * Shows an install error and, when the arguments ask for it, offers to uninstall the named package
 * through the system uninstaller. onViewCreated reads the arguments, shows or hides the uninstall
 * button, and then shows either the fixed uninstall prompt or the error message, with the cancel
 * button relabelled lbl_close. Cancel always goes to the dashboard. After a successful uninstall,
 * onActivityResult sets PACKAGE_UNINSTALL_SUCCESS on the host activity's intent and navigates up.
 */
package com.evsarel.bundle.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.apk.util.navigate
import com.evsarel.installer.xapk.R

class ErrorResolutionFragment: Fragment(R.layout.fragment_uninstall_detail) {
    private lateinit var errorMessage:String
    private var packageName: String? = null
    private var requiresUninstall: Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK counts, so a cancelled or failed uninstall leaves this screen in place.
        if (resultCode == Activity.RESULT_OK) {
            activity?.intent?.putExtra("PACKAGE_UNINSTALL_SUCCESS",true)
            findNavController().navigateUp()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (arguments != null) {
            requireArguments().getString("FILE_PATH")
            packageName=requireArguments().getString("PACKAGE_NAME")
            requiresUninstall = requireArguments().getBoolean("REQUIRES_UNINSTALLATION")
            // A missing ERROR_MESSAGE falls back to the generic something-went-wrong string.
            errorMessage= requireArguments().getString("ERROR_MESSAGE")?:getString(R.string.lbl_something_went_wrong)
            val uninstallButton = requireView().findViewById<Button>(R.id.unInstallButton)
            uninstallButton.visibility=if(requiresUninstall) View.VISIBLE else View.GONE

            // The callback is registered only when arguments exist and is tied to
            // viewLifecycleOwner, so it is removed with the view. While it is active, back presses
            // do nothing and the cancel button is the way out.
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
                // Consume the back press while this screen is shown
            }
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener{
            navigate(R.id.action_errorResolutionFragment_to_dashBoardFragment2)
        }

        if(requiresUninstall){
            requireView().findViewById<TextView>(R.id.messageTextView).text =
                getString(R.string.lbl_uninstall_the_current_app)
        }else{
            requireView().findViewById<Button>(R.id.cancelButton).text = resources.getText(R.string.lbl_close)
            requireView().findViewById<TextView>(R.id.messageTextView).text =
                errorMessage
        }
        requireView().findViewById<Button>(R.id.unInstallButton).setOnClickListener{
            val uri = Uri.parse("package:$packageName")

            // Create the Intent object for uninstalling the app.
            val intent = Intent(Intent.ACTION_DELETE).apply {
                data = uri
                // EXTRA_RETURN_RESULT asks the uninstaller to return its outcome, which
                // onActivityResult then checks for RESULT_OK.
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
            }

            // Launch the system's uninstaller.
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 1)
        }
    }

}
