/*
 * Scans shared storage for files of one extension and shows them as a sortable, clickable list,
 * with subclasses supplying the extension, titles, navigation destination and optional extra
 * filtering. showScanView walks storage on a background coroutine, maps each match through
 * FileToItemMapper, passes the list to filterResults, then hands it to ResultsRunnable on the main
 * thread, which builds the adapter. On stop, the adapter's list is cached in TinyApplication, and
 * onViewCreated reuses a non-empty cache instead of scanning again. Swipe-to-refresh always starts
 * a new scan.
 */
package app.installer

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.installer.files.FileListAdapter
import app.installer.files.ModifiedDateComparator
import app.installer.files.NameComparator
import app.installer.files.SizeComparator
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.model.FileItem
import com.evsarel.installer.xapk.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.io.File

abstract class BaseScanFragment : Fragment(R.layout.fragment_scan) {
    
    /**
     * Assigned by ResultsRunnable only for a non-empty result list, which is also the only case in
     * which the sort icon is made visible.
     */
    lateinit var adapter: FileListAdapter
    private var scanJob: Job? = null
    /**
     * Dialog labels whose positions are the SORT_BY_* values: 0 is name, 1 is size and 2 is time.
     */
    private val sortOptions = arrayOf("Name", "Size", "Time Modified")
    /**
     * Starts at date order to match the newest-first sort that ResultsRunnable applies, and is
     * kept so the dialog preselects the last choice.
     */
    private var sortMode = SORT_BY_DATE
    abstract fun getNavigationId(): Int
    abstract fun getScanExtension(): String
    abstract fun getHeaderTitle(): String
    /**
     * Matched as a substring of each lowercased absolute path; the empty default keeps every file.
     */
    var pathFilter=""
    abstract fun getResultsTitle(): String
    /**
     * Called on the background scan thread with the mapped list; whatever it returns is what gets
     * displayed.
     */
    open fun filterResults(list: MutableList<FileItem>): MutableList<FileItem> {
        return list
    }
    /**
     * Read for each file by FileToItemMapper to decide whether to load an app icon; off by
     * default.
     */
    open fun shouldLoadThumbnails(): Boolean {
        return false
    }

    fun showScanView() {
        requireView().findViewById<ImageView>(R.id.imageViewSort).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).visibility = View.VISIBLE
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).setText("Scanning..")
        requireView().findViewById<View>(R.id.header)
            .findViewById<TextSwitcher>(R.id.textSwitcher).setText(getHeaderTitle())
        // Work runs off the main thread; results go back through runOnUiThread, and only if the
        // fragment is still added.
        // A new scan replaces a running one, and the scan ends with the view.
        scanJob?.cancel()
        scanJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // Waits half a second before walking, so a job cancelled during this wait never
            // touches the disk.
            delay(500)
            // Compared against the lowercased file extension, so getScanExtension must return a
            // lowercase extension without the dot, such as "apk".
            val scanTargets = listOf(getScanExtension())
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            // These subtrees are skipped by onEnter; File equality compares path names, and they
            // are built from the same root string as the walk.
            val androidDirectory = File("$externalPath/Android")
            val dataDirectory = File("$externalPath/data")
            val storageRoot = File(externalPath)
            // The walk is a lazy sequence, so nothing is read until toMutableList runs.
            // ensureActive on each entry throws on cancellation, ending the walk when the job is
            // replaced or the view's lifecycle ends.
            storageRoot
                .walk(FileWalkDirection.TOP_DOWN)
                // Do not descend into the Android and data folders
                .onEnter { it != androidDirectory && it != dataDirectory }
                .onEach { ensureActive() }
                .filter {
                    // Keeps only visible regular files whose extension is a scan target and whose
                    // path contains pathFilter.
                    !(it.isDirectory || it.isHidden) &&
                        scanTargets.contains(it.extension.lowercase()) &&
                        it.absolutePath.lowercase().contains(pathFilter)
                }
                .map(FileToItemMapper(this@BaseScanFragment))
                .toMutableList()
                .let {
                    // Runs after mapping, so subclasses see fully built items, thumbnails
                    // included.
                    filterResults(it)
                }.also { results ->
                    if (isAdded) {
                        // ResultsRunnable touches views through requireView, so it has to run on
                        // the main thread rather than this background dispatcher.
                        activity?.runOnUiThread(ResultsRunnable(this@BaseScanFragment,results))
                    }
                }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onStop() {
        super.onStop()
        // The adapter exists only after non-empty results were shown; before that there is nothing
        // to cache.
        if (::adapter.isInitialized) {
            // Stores the shown list so that a later onViewCreated can restore it without scanning.
            TinyApplication.getInstance().setFileItems(adapter.fileItems)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ImageView>(R.id.imageViewSort).setOnClickListener {

            // Without a context the click does nothing.
            MaterialAlertDialogBuilder(context ?: return@setOnClickListener)
                .setTitle("Sort By")
                .setSingleChoiceItems(sortOptions, sortMode) { dialog, which ->
                    sortMode = which
                    // Each choice sorts the adapter's list in place, skips lists of zero or one
                    // items, then redraws every row.
                    if (which == SORT_BY_NAME) {
                        adapter.fileItems.takeIf { it.size > 1 }?.sortWith(NameComparator())
                        adapter.notifyDataSetChanged()
                    } else if (which == SORT_BY_SIZE) {
                        adapter.fileItems.takeIf { it.size > 1 }?.sortWith(SizeComparator())
                        adapter.notifyDataSetChanged()
                    } else if (which == SORT_BY_DATE) {
                        adapter.fileItems.takeIf { it.size > 1 }?.sortWith(ModifiedDateComparator())
                        adapter.notifyDataSetChanged()
                    }
                    dialog.dismiss()
                }
                .show()
        }


        // Pull-to-refresh always starts a new scan that cancels any running one, even when cached
        // results are on screen.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            showScanView()
        }
        // Results cached by onStop of an earlier view; a non-empty list is shown directly and no
        // scan starts.
        val fileItem = TinyApplication.getInstance().fileItems
        if (fileItem.isNotEmpty()) {
            if (isAdded) {
                // This already runs on the main thread, so runOnUiThread runs ResultsRunnable
                // immediately.
                requireActivity().runOnUiThread(
                    ResultsRunnable(
                        this@BaseScanFragment,
                        fileItem
                    )
                )
            }
        } else {
            showScanView()
        }
    }

    companion object {
        /**
         * Indices into sortOptions, as reported by the dialog's which argument.
         */
        private const val SORT_BY_DATE = 2
        private const val SORT_BY_SIZE = 1
        private const val SORT_BY_NAME = 0
    }
}
