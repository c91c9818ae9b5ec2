/*
 * Shows the pro screen that follows a purchase and routes the system back press to the dashboard
 * through a navigation action.
 */
package com.evsarel.bundle.pro

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import app.apk.util.navigate
import app.xapk.ui.AdsVisibilityFragment
import com.evsarel.installer.xapk.R

class ProFragment: AdsVisibilityFragment(R.layout.fragment_pro) {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The back callback is tied to viewLifecycleOwner, so it is removed along with this view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back press leads to the dashboard instead of the purchase screen
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            this@ProFragment.navigate(
                R.id.action_proFragment_to_dashBoardFragment2
            )
        }
    }
}
