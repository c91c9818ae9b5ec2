/*
 * Reuses XapkInstallerFragment for APKM files: only the dashboard and error-resolution navigation
 * ids and the category label change, and the category string is read from resources on each
 * access.
 */
package com.evsarel.bundle.apkm

import com.evsarel.bundle.xapk.XapkInstallerFragment
import com.evsarel.installer.xapk.R

class ApkmInstallerFragment : XapkInstallerFragment() {
    override val dashboardActionId: Int = R.id.action_apkmInstallerFragment_to_dashBoardFragment2
    override val errorActionId: Int = R.id.action_apkmInstallerFragment_to_errorResolutionFragment
    override val itemCategory: String get() = getString(R.string.label_apkm)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
