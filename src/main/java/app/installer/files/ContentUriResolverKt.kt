/*
 * Turns a content URI into a File whose path is the URI text followed by the display name that the
 * content provider reports. A null URI, a scheme other than content, a null cursor or an empty
 * cursor all give null. A readable file returns at once, and an unreadable one is returned at the
 * end.
 */
package app.installer.files

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

fun resolveContentFile(context: Context, uri: Uri?): File? {
    var file: File? = null
    uri?.let {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.scheme, ignoreCase = true)) {
            val column = OpenableColumns.DISPLAY_NAME
            val cursor: Cursor? =
                context.contentResolver.query(uri, arrayOf(column), null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    val displayName = cursor.getColumnIndexOrThrow(column).let {
                        if (column == MediaStore.MediaColumns.DATA) cursor.getString(it) else "${uri}/${
                            cursor.getString(
                                it
                            )
                        }"
                    }
                    file = File(displayName)
                    if (file?.canRead() == true)
                        // A readable result returns at once; one that cannot be read is returned
                        // below, for its name.
                        return file
                }
            } finally {
                // This runs before either return, so the cursor is closed on the early return too.
                cursor?.close()
            }
        }
    }
    return file
}
