package app.xapk.install

import android.content.Context
import java.io.File

/** Installs every unpacked apk in one session; in split mode the apks may sit one folder down. */
class MultiXapkInstaller(
    private val isSplitInstall: Boolean,
    xapkPath: String,
    xapkUnzipOutputDir: File,
    onMultiInstaller: (String, ArrayList<String>) -> Unit
) : XapkInstaller(xapkPath, xapkUnzipOutputDir, onMultiInstaller = onMultiInstaller) {
    override fun install(input: String, context: Context) {
        // listFiles gives null for a missing folder or an I/O error. That case is treated as
        // empty.
        var files = xapkUnzipOutputDir.listFiles() ?: arrayOf()
        // Only the first entry is checked. If it is a folder, only that folder's files are used.
        if (isSplitInstall && files.firstOrNull()?.isDirectory == true) {
            files = files[0].listFiles() ?: arrayOf()
        }
        // Only direct files whose name ends in ".apk" (case-sensitive) are installed.
        val apkPaths = files.filter { it.isFile && it.name.endsWith(".apk") }.mapTo(ArrayList()) { it.path }
        // When no apk is found, the callback is not called at all.
        if (apkPaths.isNotEmpty()) onMultiInstaller(input, apkPaths)
    }
}
