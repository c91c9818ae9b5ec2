/*
 * Lets the user pick an APK and accepts it only if the platform can parse it as an archive, it is
 * not marked as requiring splits, and an icon can be extracted. Accepted paths go to the installer
 * screen as FILE_PATH. After selection, the chosen file's icon is shown.
 */
package com.evsarel.bundle.apk

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import app.installer.SelectFileFragment
import app.apk.util.getApkAppIcon
import app.apk.util.isSplitRequired
import app.apk.util.navigate
import com.evsarel.installer.xapk.R
import java.io.File

class SelectApkFileFragment : SelectFileFragment() {

    private val mimeType = "application/vnd.android.package-archive"

    private val labelTitle by lazy {
        getString(R.string.label_apk)
    }
    private val extensionTitle by lazy {
        getString(R.string.extension_apk)
    }

    override fun getFileTypeName(): String {
        return extensionTitle
    }

    override fun getHeaderTitle(): String {
        return labelTitle
    }

    override fun getMimeType(): String {
        return mimeType
    }

    /**
     * Accepts only parsable non-split APKs that have a loadable icon.
     */
    override fun isPathValid(filePath: String): Boolean {
        val packageManager: PackageManager? = activity?.packageManager
        val packageInfo = packageManager?.getPackageArchiveInfo(
            filePath, PackageManager.GET_META_DATA
        )

        val applicationInfo = packageInfo?.applicationInfo
        // This is null when the archive cannot be parsed, so the isSplit == false check also
        // rejects unparsable files.
        val isSplit = applicationInfo?.isSplitRequired()

        val file = File(filePath)
        val icon = file.getApkAppIcon(context?.packageManager!!)
        // The icon is loaded even when the split check has already failed. The two results are
        // combined only here.
        return isSplit == false && icon != null
    }

    override fun installFile(filePath: String) {
        navigate(R.id.action_selectApkFileFragment_to_apkInstallerFragment, Bundle().apply {
            putString("FILE_PATH", filePath)
        })
    }
    override fun showSelectedFile() {
        super.showSelectedFile()
        // Calls super first, then replaces the image with the APK icon, or clears it with null
        // when no file is selected.
        requireView().findViewById<ImageView>(R.id.imageView).setImageBitmap(selectedFile?.let { it.getApkAppIcon(activity!!.packageManager) })
    }

}
