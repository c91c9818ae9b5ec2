package app.installer

import app.billing.utils.DialogHelper
import com.evsarel.bundle.model.FileItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the fragment only to check thumbnail loading; runs on the background scan thread.
 */
class FileToItemMapper(private val owner:BaseScanFragment): Function1<File, FileItem> {
    override fun invoke(file: File): FileItem {
        return FileItem(
            name = file.name,
            size = "${DialogHelper.formatSize(file, 1)} Mb",
            path = file.canonicalPath,
            image =  if (owner.isAdded && owner.shouldLoadThumbnails()){ DialogHelper.loadIcon(file, owner.context?.packageManager!!)}else{null},
            length = file.length(),
            lastModifiedDate =  file.lastModified(),
            time =  SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(file.lastModified()))
        )
    }
}
