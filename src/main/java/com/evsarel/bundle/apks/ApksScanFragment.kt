package com.evsarel.bundle.apks

import app.installer.BaseScanFragment
import com.evsarel.installer.xapk.R

/**
 * Scan screen for APKS files; scanExtension is read from the extension string rather than a path
 * resource.
 */
class ApksScanFragment:BaseScanFragment() {
    override fun getHeaderTitle(): String = getString(R.string.scanning_text_apks)
    override fun getResultsTitle(): String = getString(R.string.search_finish_text_apks)
    override fun getScanExtension(): String = getString(R.string.extension_apks)
    override fun getNavigationId() = R.id.action_apksScanFragment_to_selectApksFileFragment

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
