/*
 * Sorts newest first by passing the arguments to compareValues in reverse order.
 */
package app.installer.files

import com.evsarel.bundle.model.FileItem

class ModifiedDateComparator : Comparator<FileItem> {
    override fun compare(p1: FileItem, p2: FileItem) = compareValues(p2.lastModifiedDate, p1.lastModifiedDate)

}
