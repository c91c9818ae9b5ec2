/*
 * Adapts XapkInstallerFragment for APKS files with APKS navigation ids and label, and, unlike the
 * APKM subclass, sets isSplitInstall to true.
 */
package com.evsarel.bundle.apks

import com.evsarel.bundle.xapk.XapkInstallerFragment
import com.evsarel.installer.xapk.R

class ApksInstallerFragment: XapkInstallerFragment() {
    override val itemCategory: String get() = getString(R.string.label_apks)
    override val errorActionId: Int = R.id.action_apksInstallerFragment_to_errorResolutionFragment
    override val dashboardActionId: Int = R.id.action_apksInstallerFragment_to_dashBoardFragment2
    override val isSplitInstall: Boolean = true

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
