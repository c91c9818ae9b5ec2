/*
 * Downloads the APK that the server produced from an uploaded AAB into a folder on external
 * storage, and reports progress and the result through LiveData fields that the fragment observes.
 * The stage field moves from 1 to 2 on the first download progress callback and to 3 when the
 * interceptor reports done. The request runs on the IO dispatcher, while the listener and the
 * final result writes set values directly. On success apkPath and apkFile hold the saved file; on
 * failure a single error message is posted.
 */
package app.installer.aab

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.installer.files.ProgressInterceptor
import app.installer.files.ProgressListener
import app.installer.files.SingleLiveEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl

class AabInstallerViewModel : ViewModel() {

    /**
     * Stays empty until a download succeeds, then holds the saved APK's path.
     */
    var apkPath: String = ""
    val progress = MutableLiveData<Int>()
    val downloadProgress = MutableLiveData<Int>()
    val apkFile = MutableLiveData<File?>()
    val errorMessage = SingleLiveEvent<String>()

    val isUploading = MutableLiveData<Boolean>()
    val statusMessage = MutableLiveData<String>()
    val stage = MutableLiveData<Int>()
    val saveStatus = MutableLiveData<String>()
    /**
     * The first read of .value builds the object through InstallerStateFactory; uploadFileToServer
     * reads it before calling the API.
     */
    val uiState = lazy(InstallerStateFactory)


    suspend fun downloadFile(file: String, destinationFile: File) {
        // The mkdir result is ignored: it returns false when the folder already exists, and it
        // does not create missing parents.
        val SDCardRoot = Environment.getExternalStorageDirectory().toString() + "/Universal Installer"
        File(SDCardRoot).mkdir()
        // For "game.aab" this gives "game_<millis>.apk"; without ".aab", substringBefore keeps the
        // whole name, so "game.zip" becomes "game.zip_<millis>.apk".
        val fileNameAPK = SDCardRoot + "/" + destinationFile.name.substringBefore(".aab") + "_" +
                System.currentTimeMillis() + ".apk"

        // Acts as the success flag: it becomes null only if the download throws.
        var processedFile: File? = File(fileNameAPK)

        val progressListener: ProgressListener = object : ProgressListener {
            override fun onProgress(progress: Int, done: Boolean) {
                var progress = progress
                // The done callback only switches to the installing stage and leaves
                // downloadProgress at its last value.
                if(done){
                    statusMessage.value = "Installing..."
                    stage.value = 3
                }
                else {
                    if (done) {
                        progress = 100
                    }
                    // An exception from these updates is printed and swallowed rather than passed
                    // back to the caller of onProgress.
                    try {
                        // Stage 1 is set by the upload code once conversion starts, so this switch
                        // happens only on the first progress callback.
                        if (stage.value != null && stage.value == 1) {
                            isUploading.value = (false)
                            statusMessage.value = ("Downloading..")
                            stage.value = 2
                        }
                        downloadProgress.value = (progress)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        val urlWithProtocol = file.let { url ->
            when {
                url.startsWith("ws:", ignoreCase = true) -> "http:${url.substring(3)}"
                url.startsWith("wss:", ignoreCase = true) -> "https:${url.substring(4)}"
                else -> url
            }
        }

        // A malformed URL throws here, outside the try, so the error reaches the caller instead of
        // setting errorMessage.
        val connection: HttpUrl = urlWithProtocol.toHttpUrl()
        val headers: Headers = Headers.Builder().build()
        val request: Request = Request.Builder().url(connection).headers(headers).get().build()
        val clientBuilder = OkHttpClient.Builder()
        // The interceptor wraps the response so the listener sees the download progress.
        clientBuilder.interceptors().add(ProgressInterceptor(progressListener))
        val client = clientBuilder.build()
        // The download blocks, so it runs on the IO dispatcher; progress comes back on the main thread.
        withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                response.use {
                    // An error status answers with an error page, not an APK.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val output = FileOutputStream(File(fileNameAPK))
                    output.use {
                        // The whole body is read into memory before it is written; a null body
                        // leaves an empty file that still counts as success.
                        response.body?.let { output.write(it.bytes()) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                processedFile = null
            }
        }
        // Runs after withContext returns, back on the caller's context.
        if (processedFile != null) {
            saveStatus.value = "APK file saved in $SDCardRoot"
            apkPath = processedFile.path
            apkFile.value = processedFile
        } else {
            errorMessage.value = "Something went wrong"
        }
    }
}
