package app.installer.files

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A file request body that sends file in chunks
 */
class FileRequestBody(
    /**
     * The file to be uploaded
     */
    private val file: File,
    /**
     * Content type of the file
     */
    private val contentType: String,
    /**
     * The callback to execute on upload progress change
     * @see FileRequestBody.ProgressCallback.onProgress
     */
    private val callback: ProgressCallback
) : RequestBody() {

    /**
     * @return length of the file
     */
    override fun contentLength(): Long {
        return this.file.length()
    }

    /**
     * @return mime type of file
     */
    override fun contentType(): MediaType? {
        return "$contentType/*".toMediaTypeOrNull()

    }

    /**
     * Executes on write
     */
    override fun writeTo(sink: BufferedSink) {
        val length: Long = this.file.length()
        val contents = ByteArray(2048)
        val inputStream = FileInputStream(this.file)
        inputStream.use {
            // Progress is posted to the main looper so the callback can touch the UI while the
            // write runs on another thread.
            val handler = Handler(Looper.getMainLooper())
            var uploaded = 0L
            var read: Int
            while (it.read(contents).also { read = it } != -1) {
                // The progress is posted after the bytes are counted, so the last update is 100.
                // For a 4096-byte file the posts are 50 and 100.
                uploaded += read
                handler.post(ProgressRunnable(uploaded, length))
                sink.write(contents, 0, read)
            }
        }
    }

    /**
     * The internal runnable to publish the progress on main thread
     * @param uploaded bytes uploaded
     * @param length total length of file
     */
    inner class ProgressRunnable(private val uploaded: Long, private val length: Long) :
        Runnable {
        override fun run() {
            // Integer percentage; for example 100 * 1024 / 4096 = 25. A zero-length file never
            // posts, because the loop does not run.
            this@FileRequestBody.callback.onProgress((100 * this.uploaded / this.length).toInt())
        }
    }

    /**
     * The callback interface to pass upload progress when a chuck is written
     */
    interface ProgressCallback {
        fun onProgress(progress: Int)
    }

}
