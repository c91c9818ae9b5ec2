/*
 * Chooses the APKS screen's title and file type name from string resources, and hands the selected
 * file's path to the APKS installer screen.
 */
package com.evsarel.bundle.apks

import android.os.Bundle
import app.installer.SelectFileFragment
import app.apk.util.navigate
import com.evsarel.installer.xapk.R

class SelectApksFileFragment : SelectFileFragment() {
    override fun getHeaderTitle(): String = getString(R.string.label_apks)
    override fun getFileTypeName(): String = getString(R.string.extension_apks)
    /**
     * Each call builds a fresh Bundle, so the navigation carries only this path under the
     * FILE_PATH key.
     */
    override fun installFile(filePath: String) {
        val arguments = Bundle()
        arguments.putString("FILE_PATH", filePath)
        navigate(R.id.action_selectApksFileFragment_to_apksInstallerFragment, arguments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
