/*
 * A fragment base that sets adsHidden on the host MainActivity to true while resumed and back to
 * false on pause. Hosts that are not MainActivity are left untouched.
 */
package app.xapk.ui

import androidx.fragment.app.Fragment
import com.evsarel.bundle.MainActivity

open class AdsVisibilityFragment(contentLayoutId: Int) : Fragment(contentLayoutId) {
    override fun onResume() {
        (activity as? MainActivity)?.adsHidden = true
        super.onResume()
    }

    override fun onPause() {
        (activity as? MainActivity)?.adsHidden = false
        super.onPause()
    }
}
