/*
 * Shows a finished scan or a cached list on the fragment's view, and must run on the main thread
 * while that view exists. A non-empty list is sorted newest first in place, wrapped in a new
 * FileListAdapter and shown with the sort icon, while the scanning text and animation are hidden.
 * An empty list keeps the animation visible but switches it to the empty-state file and shows a
 * no-results message.
 */
package app.installer

import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.installer.files.FileListAdapter
import com.airbnb.lottie.LottieAnimationView
import com.evsarel.bundle.model.FileItem
import com.evsarel.installer.xapk.R

class ResultsRunnable(private val fragment:BaseScanFragment, private val items: MutableList<FileItem>): Runnable {
    override fun run() {
        if (items.isNotEmpty()) {
            fragment.requireView().findViewById<ImageView>(R.id.imageViewSort).visibility = View.VISIBLE
            // Sorts the caller's list object itself; lists of one or zero items are skipped.
            items.takeIf { it.size > 1 }?.sortWith(DateComparator())
            fragment.requireView().findViewById<View>(R.id.header).findViewById<TextSwitcher>(R.id.textSwitcher).setText(fragment.getResultsTitle())
            // A new adapter is made each time, so the fragment's adapter field, and the list that
            // onStop caches, follow the latest results.
            fragment.adapter = FileListAdapter(items, ItemClickFunction(fragment))
            fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = fragment.adapter
            fragment.requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE

            fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            fragment.requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).visibility = View.GONE
            fragment.requireView().findViewById<LottieAnimationView>(R.id.lottieView).visibility = View.GONE
        } else {
            // Empty results reuse the animation view for the empty-state file, with the list kept
            // hidden.
            fragment.requireView().findViewById<LottieAnimationView>(R.id.lottieView)
                .setAnimation(fragment.getString(R.string.lottie_empty_animation_file))
            // A repeat count of zero plays the empty animation once instead of looping.
            fragment.requireView().findViewById<LottieAnimationView>(R.id.lottieView).repeatCount = 0
            fragment.requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            // The refresh spinner is stopped in both branches, so a pull-to-refresh ends even when
            // nothing was found.
            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            fragment.requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).setText("No Results found!!")
        }
    }
}
