package app.xapk.ui

import androidx.fragment.app.Fragment
import com.evsarel.bundle.MainActivity

open class AdsVisibilityFragment(contentLayoutId: Int) : Fragment(contentLayoutId) {
    /**
     * Ads are hidden while this fragment is active and shown again afterwards.
     */
    override fun j0() {
        (q() as? MainActivity)?.adsHidden = true
        super.j0()
    }

    override fun f0() {
        (q() as? MainActivity)?.adsHidden = false
        super.f0()
    }
}
