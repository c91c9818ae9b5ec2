package com.evsarel.bundle.apkm

import app.installer.BaseScanFragment
import com.evsarel.installer.xapk.R

/**
 * Scan screen for APKM files; scanDirectory is read from the extension string rather than a path
 * resource.
 */
class ApkmScanFragment : BaseScanFragment() {
    override val headerTitle: String get() = getString(R.string.scanning_text_apkm)
    override val resultsTitle: String get() = getString(R.string.search_finish_text_apkm)
    override val scanDirectory: String get() = getString(R.string.extension_apkm)
    override val navigationId = R.id.action_apkmScanFragment_to_selectApkmFileFragment

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
