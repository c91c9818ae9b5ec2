/*
 * Sorts file items by size, largest first, by reversing the arguments.
 */
package app.installer.files

import com.evsarel.bundle.model.FileItem

class SizeComparator: Comparator<FileItem> {
    override fun compare(p1: FileItem, p2: FileItem) = compareValues(p2.sizeInKb, p1.sizeInKb)

}
