/*
 * Orders file items by name in ascending natural order.
 */
package app.installer.files

import com.evsarel.bundle.model.FileItem

class NameComparator: Comparator<FileItem> {
    override fun compare(p1: FileItem, p2: FileItem) = compareValues(p1.name, p2.name)

}
