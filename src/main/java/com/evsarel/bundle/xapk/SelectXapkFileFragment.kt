/*
 * Supplies the xapk label and extension to the shared file picker. When a file is chosen, it
 * passes the path under the FILE_PATH key while navigating to the xapk installer screen.
 */
package com.evsarel.bundle.xapk

import android.os.Bundle
import app.apk.util.navigate
import app.installer.SelectFileFragment
import com.evsarel.installer.xapk.R

class SelectXapkFileFragment : SelectFileFragment() {

    /**
     * Resolved on first use, because getString needs the fragment to be attached to a context.
     */
    private val labelText = lazy {
        getString(R.string.label_xapk)
    }
    private val extensionText = lazy {
        getString(R.string.extension_xapk)
    }

    override fun getFileTypeName(): String {
        return extensionText.value
    }

    override fun getHeaderTitle(): String {
        return labelText.value
    }

    override fun installFile(filePath: String) {
        val bundle = Bundle()
        bundle.putString("FILE_PATH", filePath)
        navigate(
            R.id.action_selectXapkFileFragment_to_xapkInstallerFragment,
            bundle
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
