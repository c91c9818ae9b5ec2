package app.xapk.install

import android.content.Context
import java.io.File

/** Installs the one apk that was unpacked from the package file. */
class SingleXapkInstaller(
    xapkPath: String,
    xapkUnzipOutputDir: File,
    onSingleInstaller: (String) -> Unit
) : XapkInstaller(xapkPath, xapkUnzipOutputDir, onSingleInstaller) {
    override fun install(input: String, context: Context) {
        // This takes the first apk in listFiles order, which the File API does not define. When
        // there is none, nothing is called.
        xapkUnzipOutputDir.listFiles()?.firstOrNull { it.isFile && it.name.endsWith(".apk") }
            ?.let { onSingleInstaller(it.path) }
    }
}
