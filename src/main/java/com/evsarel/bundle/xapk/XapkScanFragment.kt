/*
 * Configures the shared scan screen for xapk files. It supplies the extension to search for, the
 * titles shown during and after scanning, and the navigation action that leads to the xapk file
 * picker.
 */
package com.evsarel.bundle.xapk

import app.installer.BaseScanFragment
import com.evsarel.installer.xapk.R

class XapkScanFragment : BaseScanFragment() {

    override fun getNavigationId(): Int {
        return R.id.action_xapkScanFragment_to_selectXapkFileFragment
    }

    override fun getScanExtension(): String {
        return getString(R.string.extension_xapk)
    }

    override fun getHeaderTitle(): String {
        return getString(R.string.scanning_text_xapk)
    }

    override fun getResultsTitle(): String {
        return getString(R.string.search_finish_text_xapk)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
