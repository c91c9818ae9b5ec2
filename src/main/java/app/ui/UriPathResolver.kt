/*
 * Resolves a Uri to a filesystem path string, or null. File Uris give their path directly,
 * document Uris are resolved by their id, and any other Uri is resolved by querying its provider's
 * data column.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Turns a picked Uri into a file path: file Uris, external-storage and media documents, and
 * content Uris whose provider gives the file's data column.
 */
object UriPathResolver {
    fun getPath(context: Context?, uri: Uri): String? {
        if (context == null) return null
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
        if (uri.pathSegments.firstOrNull() == "document") {
            // A document id such as "primary:Download/a.apk" splits into a volume or type and the
            // rest; limit 2 keeps any later colons inside the path.
            val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
            val id = parts.getOrElse(1) { "" }
            // Only the primary external volume maps to a path: "Download/a.apk" becomes the
            // storage root plus "/Download/a.apk". Media documents look up their row id in the
            // external files table.
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    if ("primary".equals(parts[0], ignoreCase = true)) "${Environment.getExternalStorageDirectory()}/$id" else null
                "com.android.providers.media.documents" ->
                    queryData(context, MediaStore.Files.getContentUri("external"), "_id=?", arrayOf(id))
                else -> null
            }
        }
        return queryData(context, uri, null, null)
    }

    /**
     * A null cursor, an empty result or any exception from the query gives null.
     */
    private fun queryData(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? = try {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, args, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        null
    }
}
