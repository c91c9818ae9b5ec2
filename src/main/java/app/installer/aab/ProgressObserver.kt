/*
 * Switches the fragment's determinate progress bar between indeterminate and determinate mode
 * whenever the observed Boolean changes. The bar is hidden while its mode changes and then shown
 * again.
 */
package app.installer.aab

import android.view.View
import androidx.lifecycle.Observer
import com.google.android.material.progressindicator.LinearProgressIndicator as ProgressIndicator
import com.evsarel.bundle.aab.AabInstallerFragment
import com.evsarel.installer.xapk.R

class ProgressObserver<T>(private val fragment: AabInstallerFragment) :
    Observer<T> {
    override fun onChanged(value: T) {
        // A value that is not a Boolean throws ClassCastException, and requireView throws if the
        // fragment has no view.
        val indeterminate = value as Boolean
        fragment.requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility = View.GONE
        fragment.requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).isIndeterminate = indeterminate
        fragment.requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility = View.VISIBLE
    }
}
