/*
 * Passes each integer a LiveData posts to the installer fragment's views: index 0 moves the step
 * view, and any other index sets the progress indicator.
 */
package app.installer.aab

import androidx.lifecycle.Observer
import com.evsarel.bundle.aab.AabInstallerFragment
import com.evsarel.installer.xapk.R
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.shuhart.stepview.StepView

/** 0: the stage moves the step view; 1 and 2: upload and download progress fill the indicator. */
class IndexedObserver(private val index: Int, private val fragment: AabInstallerFragment) : Observer<Int> {
    override fun onChanged(value: Int) {
        // Values that arrive after the fragment is detached are skipped, because requireView would
        // throw.
        if (!fragment.isAdded) return
        val view = fragment.requireView()
        if (index == 0) {
            view.findViewById<StepView>(R.id.stepView).go(value, true)
        } else {
            view.findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate).progress = value
        }
    }
}
