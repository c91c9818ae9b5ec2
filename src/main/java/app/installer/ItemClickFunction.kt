/*
 * Opens the subclass's navigation destination for a tapped item, passing the item as a Parcelable
 * under FILE_DATA.
 */
package app.installer

import android.os.Bundle
import app.apk.util.navigate
import com.evsarel.bundle.model.FileItem

internal class ItemClickFunction(private val fragment:BaseScanFragment) : Function1<FileItem, Unit> {
    override fun invoke(item: FileItem) {
        fragment.navigate(fragment.getNavigationId(), Bundle().apply {
            putParcelable("FILE_DATA", item)
        })
    }
}
