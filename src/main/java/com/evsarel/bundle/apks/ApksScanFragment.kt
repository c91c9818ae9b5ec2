package com.evsarel.bundle.apks

import app.installer.BaseScanFragment
import com.evsarel.installer.xapk.R

/**
 * Scan screen for APKS files; scanDirectory is read from the extension string rather than a path
 * resource.
 */
class ApksScanFragment:BaseScanFragment() {
    override val headerTitle: String get() = getString(R.string.scanning_text_apks)
    override val resultsTitle: String get() = getString(R.string.search_finish_text_apks)
    override val scanDirectory: String get() = getString(R.string.extension_apks)
    override val navigationId = R.id.action_apksScanFragment_to_selectApksFileFragment

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
