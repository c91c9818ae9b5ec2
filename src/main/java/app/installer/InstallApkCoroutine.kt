/*
 * Installs an APK from a content Uri through PackageInstaller on the calling thread. It opens the
 * stream, reads the document size, and creates a full-install session. It then copies the bytes
 * into one session entry and commits the session. The outcome arrives later as a broadcast to
 * AppStatusReceiver. Any failure after the stream opens is reported to the fragment through
 * onError.
 */
package app.installer

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.common.AppStatusReceiver

class InstallApkCoroutine(private val fragment: BaseInstallerFragment, private val apkUri: Uri) {
    fun run() {
        val apkStream = try {
            // A null stream ends the call silently, with no error reported; only an exception here
            // reaches onError.
            fragment.contentResolverLazy.value.openInputStream(apkUri) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            fragment.onError("", "Something went wrong!!")
            return
        }
        try {
            apkStream.use { inputStream ->
                val tmpFileName = "NAME"
                val context = TinyApplication.getInstance()
                // The size comes from the provider's metadata and is 0 when it cannot be read; it
                // is passed to openWrite as the expected length.
                val size = querySize(context.contentResolver)
                val packageInstaller: PackageInstaller = fragment.packageInstallerLazy.value
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                val sessionId = packageInstaller.createSession(params)
                val session = packageInstaller.openSession(sessionId)
                // A session that fails part way is abandoned, so its staged files are dropped.
                try {
                    val out = session.openWrite(tmpFileName, 0, size)
                    out.use { outStream ->
                        inputStream.copyTo(outStream)
                        // fsync runs inside use, so the bytes are flushed to the session while the
                        // stream is still open and before commit.
                        session.fsync(outStream)
                    }
                    val intent = Intent(
                        TinyApplication.getInstance(), AppStatusReceiver::class.java
                    )
                    // A fixed request code of 100 with FLAG_UPDATE_CURRENT makes every install
                    // share one PendingIntent and update it rather than create a new one.
                    val pendingIntent = PendingIntent.getBroadcast(
                        TinyApplication.getInstance(),
                        100,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    session.commit(pendingIntent.intentSender)
                    session.close()
                } catch (e: Exception) {
                    session.abandon()
                    // Rethrowing lets the outer catch log the error and report it to the fragment.
                    throw e
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fragment.onError("", "Something went wrong!!")
        }
    }

    // Size of the document behind apkUri, or 0 when it cannot be read
    private fun querySize(resolver: ContentResolver): Long {
        // The size stays 0 if the query throws, the cursor has no row, or the column is null; use
        // closes the cursor.
        var size: Long = 0
        try {
            resolver.query(
                apkUri,
                arrayOf(OpenableColumns.SIZE),
                null, null, null
            ).use { cursor ->
                if (cursor!!.moveToFirst() && !cursor.isNull(0)) size =
                    cursor.getLong(0)
            }
        } catch (e: Exception) {
            Log.w("DocumentFile", "Failed query: $e")
        }
        return size
    }
}
