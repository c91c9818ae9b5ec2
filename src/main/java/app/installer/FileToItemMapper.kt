/*
 * Turns each matched file into a FileItem for the scan list and runs on the scan's background
 * thread. sizeInKb uses integer division, so 2047 bytes gives 1. An icon is loaded only while the
 * fragment is added and asks for thumbnails; otherwise drawable stays null.
 */
package app.installer

import app.apk.util.getApkAppIcon
import app.apk.util.sizeStrInMb
import com.evsarel.bundle.model.FileItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileToItemMapper(private val owner:BaseScanFragment): Function1<File, FileItem> {
    override fun invoke(file: File): FileItem {
        return FileItem(
            name = file.name,
            formattedSizeInMb = "${file.sizeStrInMb(1)} Mb",
            path = file.canonicalPath,
            drawable =  if (owner.isAdded && owner.shouldLoadThumbnails()){ file.getApkAppIcon(owner.context?.packageManager!!)}else{null},
            sizeInKb = file.length() / 1024,
            lastModifiedDate =  file.lastModified(),
            lastModifiedFormattedDate =  SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(file.lastModified()))
        )
    }
}
