/*
 * A base class for installers that holds the archive path, the unzip directory and two callbacks,
 * which default to the no-op objects; subclasses implement install.
 */
package app.xapk.install

import android.content.Context
import java.io.File

abstract class XapkInstaller(
    val xapkPath: String,
    val xapkUnzipOutputDir: File,
    val onSingleInstaller: (String) -> Unit = NoOpSingleCallback,
    val onMultiInstaller: (String, ArrayList<String>) -> Unit = NoOpMultiCallback
) {
    abstract fun install(input: String, context: Context)
}
