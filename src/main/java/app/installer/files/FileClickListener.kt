package app.installer.files

import android.view.View

// Passes the clicked item to the adapter's click callback
class FileClickListener(private val adapter: FileListAdapter, private val position: Int) : View.OnClickListener {

    /**
     * Looks up the item at click time, so it reads the list as it is then, not as it was when
     * bound.
     */
    override fun onClick(view: View) {
        adapter.onItemClick(adapter.fileItems[position])
    }
}
