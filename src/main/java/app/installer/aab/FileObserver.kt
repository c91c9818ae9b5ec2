/*
 * Sends each emitted File's path to the fragment and starts its install.
 */
package app.installer.aab

import androidx.lifecycle.Observer
import com.evsarel.bundle.aab.AabInstallerFragment
import java.io.File

class FileObserver<T>(private val fragment: AabInstallerFragment) :
    Observer<T> {
    override fun onChanged(value: T) {
        fragment.apkPath = (value as File).path
        fragment.installFile()
    }
}
