package com.evsarel.bundle.apk

import android.content.pm.PackageManager
import app.apk.util.isSplitRequired
import app.installer.BaseScanFragment
import com.evsarel.bundle.model.FileItem
import com.evsarel.installer.xapk.R

/**
 * Fragment to display a list of scanned APK files
 */
class ApkScanFragment : BaseScanFragment() {

    val loadThumbnails = true
    /**
     * Lazy, so a null from a detached activity stays cached for the life of this fragment.
     */
    private val packageManagerProvider by lazy {
        activity?.packageManager
    }
    override fun getResultsTitle(): String {
        return getString(R.string.search_finish_text_apk)
    }

    override fun getHeaderTitle(): String {
        return getString(R.string.scanning_text_apk)
    }
    /**
     * Keeps only archives whose split flag, if they have one, is not true; unparsable files,
     * or a missing package manager, drop every entry.
     */
    override fun filterResults(list: MutableList<FileItem>): MutableList<FileItem> {
        return list.filter {
            packageManagerProvider?.getPackageArchiveInfo(it.path, PackageManager.GET_META_DATA)?.applicationInfo?.isSplitRequired() == false
        }.toMutableList()
    }

    override fun getNavigationId(): Int {
        return R.id.action_apkScanFragment_to_selectApkFileFragment
    }

    override fun getScanExtension(): String {
        return getString(R.string.extension_apk)
    }

    /**
     * Always true, since loadThumbnails is a constant.
     */
    override fun shouldLoadThumbnails() = loadThumbnails
}
