package com.evsarel.bundle.apkm

import app.installer.BaseScanFragment
import com.evsarel.installer.xapk.R

/**
 * Scan screen for APKM files; scanExtension is read from the extension string rather than a path
 * resource.
 */
class ApkmScanFragment : BaseScanFragment() {
    override fun getHeaderTitle(): String = getString(R.string.scanning_text_apkm)
    override fun getResultsTitle(): String = getString(R.string.search_finish_text_apkm)
    override fun getScanExtension(): String = getString(R.string.extension_apkm)
    override fun getNavigationId() = R.id.action_apkmScanFragment_to_selectApkmFileFragment

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
