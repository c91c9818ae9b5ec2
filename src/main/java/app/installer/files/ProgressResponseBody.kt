/*
 * Wraps an OkHttp response body so that reading through source() counts the bytes and posts a
 * percentage to the listener on the main looper. Content type and length come from the wrapped
 * body; a null body gives a length of -1 and an empty source.
 */
package app.installer.files

import android.os.Handler
import android.os.Looper
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Reports download progress in percent, on the main thread, as the body is read; done is true
 * once the whole body has been read.
 */
class ProgressResponseBody(
    private val responseBody: ResponseBody?,
    private val listener: ProgressListener
) : ResponseBody() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Built lazily, so the wrapped source is wrapped once, on first use.
     */
    private val source: BufferedSource? by lazy {
        responseBody?.source()?.let { original ->
            object : ForwardingSource(original) {
                var totalRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read != -1L) totalRead += read
                    val length = contentLength()
                    // Percent of the declared length: 1024 of 4096 read gives 25. With an unknown
                    // or zero length the value stays 0.
                    val progress = if (length > 0) (100 * totalRead / length).toInt() else 0
                    val done = read == -1L
                    // One post is made per read call, including the final -1 read, which carries
                    // done = true.
                    handler.post { listener.onProgress(progress, done) }
                    return read
                }
            }.buffer()
        }
    }

    override fun contentType(): MediaType? = responseBody?.contentType()

    override fun contentLength(): Long = responseBody?.contentLength() ?: -1L

    override fun source(): BufferedSource = source ?: Buffer()
}
