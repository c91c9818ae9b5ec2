/*
 * Orders file items by modification time for the first sort that ResultsRunnable applies.
 */
package app.installer

import com.evsarel.bundle.model.FileItem

// Newest first
class DateComparator: Comparator<FileItem> {
    override fun compare(first: FileItem, second: FileItem): Int {
        return compareValues(second.lastModifiedDate, first.lastModifiedDate)
    }
}
