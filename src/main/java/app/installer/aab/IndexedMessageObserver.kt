/*
 * Sends each string a LiveData posts to the installer fragment; the index fixed at construction
 * decides whether it becomes status text, an error report or a toast.
 */
package app.installer.aab

import android.widget.TextSwitcher
import android.widget.Toast
import androidx.lifecycle.Observer
import com.evsarel.bundle.aab.AabInstallerFragment
import com.evsarel.installer.xapk.R

/** 0: status text; 1: an error, shown on the error screen; 2: where the APK was saved. */
class IndexedMessageObserver(private val index: Int, private val fragment: AabInstallerFragment) : Observer<String> {
    override fun onChanged(value: String) {
        // Values that arrive after the fragment is detached are dropped, because requireView and
        // requireContext would throw.
        if (!fragment.isAdded) return
        when (index) {
            0 -> fragment.requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).setText(value)
            1 -> fragment.onError("", value)
            else -> Toast.makeText(fragment.requireContext(), value, Toast.LENGTH_LONG).show()
        }
    }
}
