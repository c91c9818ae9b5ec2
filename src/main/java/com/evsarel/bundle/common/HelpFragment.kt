/*
 * Shows the static help layout. onCreate inflates a shared-element enter transition so it is set
 * before the view exists. onViewCreated and onDestroyView add nothing.
 */
package com.evsarel.bundle.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.transition.TransitionInflater
import com.evsarel.installer.xapk.R

class HelpFragment : Fragment(R.layout.fragment_help) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(
            R.transition.shared_element_transition
        )
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }


}
