/*
 * Shows the purchase screen for the pro upgrade: it sets the header and feature texts, adjusts the
 * message to the remote configuration, and links the buy button to a BillingService built with a
 * listener defined here. Tapping the button starts the billing flow for the first loaded product
 * through ProClickListener. The result comes back through the listener, which notifies
 * CallbackHolder.dialogListener. It then either returns to a caller that opened this screen with
 * AWAITS_RESULT or moves on to the pro screen.
 */
package com.evsarel.bundle.pro

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import app.billing.BillingListener
import app.billing.BillingService
import app.installer.files.CallbackHolder
import app.apk.util.navigate
import app.xapk.ui.AdsVisibilityFragment
import com.android.billingclient.api.BillingFlowParams
import com.evsarel.bundle.MainActivity
import com.evsarel.bundle.TinyApplication
import com.evsarel.installer.xapk.R
import java.util.Locale

class GetProFragment : AdsVisibilityFragment(R.layout.fragment_get_pro) {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val header = requireView().findViewById<View>(R.id.header)
        val textSwitcher = header.findViewById<View>(R.id.textSwitcher) as TextSwitcher
        textSwitcher.setText(getString(R.string.pro_get))

        // This is null when the fragment has no arguments, which is why it is later compared with
        // == true.
        val awaitsResult = arguments?.getBoolean("AWAITS_RESULT", false)

        // The upload_limit format string takes 200 as its only argument.
        requireView().findViewById<TextView>(R.id.uploadLimitFeatureTextView).text = String.format(getString(R.string.upload_limit),200)
        (activity as? MainActivity)?.setLogoAndAdVisible(true)

        val remoteConfig = TinyApplication.getRemoteConfig()
        if (remoteConfig.isChild) {
            val proMessageOneTextView = requireView().findViewById<TextView>(R.id.proMessageOneTextView)
            proMessageOneTextView.text = String.format(Locale.ENGLISH,getString(R.string.pro_info_text_child),remoteConfig.applabel,"."+remoteConfig.id)
        }
        // This runs after the isChild branch, so when both hold, the aab message replaces the
        // child message. For every other id, the upload limit row and its image are hidden.
        if (remoteConfig.id == "aab") {
            val proMessageOneTextView = requireView().findViewById<TextView>(R.id.proMessageOneTextView)
            proMessageOneTextView.text = String.format(Locale.ENGLISH,getString(R.string.pro_info_text_1))
        }else {
            requireView().findViewById<ImageView>(R.id.imageView2).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.uploadLimitFeatureTextView).visibility=View.GONE
        }
        // The service needs the activity, so without one no service is created and the buy button
        // gets no listener.
        val billingService = if (activity != null) {
            // On success either returns to the waiting caller or opens the pro screen
            val myBillingListener: BillingListener = object : BillingListener {

                override fun onPurchaseSuccess(response: String) {
                    CallbackHolder.dialogListener?.onConfirm()
                    // Success and restore take the same path, so a restored purchase is handled
                    // like a new one.
                    if (awaitsResult==true){
                        activity?.onBackPressed()
                        Toast.makeText(requireContext(),"Successful!",Toast.LENGTH_SHORT).show()
                    }else {
                        this@GetProFragment.navigate(
                                R.id.action_getProFragment_to_proFragment
                        )
                    }


                }

                override fun onPurchaseRestored(response: String) {
                    CallbackHolder.dialogListener?.onConfirm()
                    if (awaitsResult==true){
                        activity?.onBackPressed()
                        Toast.makeText(requireContext(),"Successful!",Toast.LENGTH_SHORT).show()
                    }else {
                        this@GetProFragment.navigate(
                                R.id.action_getProFragment_to_proFragment
                        )
                    }
                }
                // Reports cancel to the waiting dialog listener and leaves this screen open.
                override fun onNoPurchases() {
                    CallbackHolder.dialogListener?.onCancel()
                }

                override fun onError(errorMessage: String) {
                    // Errors are not shown here
                }
            }
            BillingService(
                    activity!!,
                    listener = myBillingListener
            )
        } else {

            null

        }
        if (billingService != null) {
            requireView().findViewById<Button>(R.id.goProButton).setOnClickListener(ProClickListener(billingService))
        }
    }
    /**
     * Any exception while launching is caught, including NoSuchElementException from first() when
     * no product details have loaded. It is passed to the service's listener as its localized
     * message, or as the text Error when that message is null.
     */
    class ProClickListener(private val billingService: BillingService): View.OnClickListener {
        override fun onClick(view: View) {
            try {
                val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(billingService.skuDetails.first())
                        .build()
                billingService.billingClient.launchBillingFlow(billingService.context, flowParams)

            } catch (e: Exception) {
                e.printStackTrace()
                if (billingService.listener != null) {
                    billingService.listener!!.onError(if (e.localizedMessage == null) "Error" else e.localizedMessage!!)
                }
            }
        }
    }
}
