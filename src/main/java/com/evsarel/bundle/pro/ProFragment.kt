package com.evsarel.bundle.pro

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import app.xapk.core.ui.BaseFragment
import app.xapk.core.util.navigateTo
import com.evsarel.installer.xapk.R

class ProFragment: BaseFragment(R.layout.fragment_pro) {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back press leads to the dashboard instead of the purchase screen
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            this@ProFragment.navigateTo(
                R.id.action_proFragment_to_dashBoardFragment2
            )
        }
    }
}
