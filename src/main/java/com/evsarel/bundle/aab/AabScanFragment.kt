/*
 * Supplies the shared scan screen with its file extension, header and results titles, and the
 * navigation action used after scanning.
 */
package com.evsarel.bundle.aab

import app.installer.BaseScanFragment
import com.evsarel.installer.xapk.R

class AabScanFragment : BaseScanFragment() {

    override fun getScanExtension() = getString(R.string.extension_aab)

    override fun getHeaderTitle() = getString(R.string.scanning_text_aab)

    override fun getResultsTitle() = getString(R.string.search_finish_text_aab)

    override fun getNavigationId() = R.id.action_aabScanFragment_to_selectAabFileFragment
}
