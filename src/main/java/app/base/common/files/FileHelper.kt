/*
 * Maps a nullable path string to a File, treating null or blank as no file, and creates folders;
 * an existing plain file at the path counts as failure.
 */
package app.base.common.files

import java.io.File

object FileHelper {
    fun isBlankPath(path: String?): Boolean = path.isNullOrBlank()

    fun getFileByPath(path: String?): File? = if (isBlankPath(path)) null else File(path!!)

    /** True when the folder exists or was made. */
    fun ensureDirExists(path: String?): Boolean {
        val dir = getFileByPath(path) ?: return false
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }
}
