/*
 * Uploads the AAB as a multipart form with a token to the conversion API, moves the shared view
 * model through its status stages, and passes the returned URL to downloadFile. Errors that the
 * API reports show their user-facing message, and any thrown exception shows a generic one.
 */
package app.installer.aab

import android.util.Log
import app.xapk.auth.TokenGenerator
import app.xapk.network.ApiClient
import com.evsarel.bundle.TinyApplication
import app.installer.files.FileRequestBody
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun uploadFileToServer(
    viewModel: AabInstallerViewModel,
    filePath: String
) {
    viewModel.statusMessage.setValue("Uploading..")
    viewModel.isUploading.setValue(false)
    val file = File(filePath)
    val requestFile: RequestBody = FileRequestBody(file, "*", object : FileRequestBody.ProgressCallback {
        override fun onProgress(progress: Int) {
            Log.i("Uploading", progress.toString())
            viewModel.progress.setValue(progress)
            // Progress of 99 or more is shown as 100 and sets stage 1, which the download listener
            // later moves to stage 2.
            if (progress >= 99) {
                viewModel.progress.setValue(100)
                viewModel.statusMessage.setValue("Converting")
                viewModel.isUploading.setValue(true)
                viewModel.stage.setValue(1)
            }
        }
    })
    val body = MultipartBody.Part.createFormData("imageFile", file.name, requestFile)
    try {
        var tokenString = TokenGenerator().createToken(TinyApplication.getInstance())
        // Creates the repository on first use
        viewModel.uiState.value
        // A null token is sent as an empty text/plain part.
        val token = (if (tokenString != null) tokenString else "").toRequestBody("text/plain".toMediaType())
        val apiResponse = ApiClient.api.value.convertAabToApk(packageName = "YOUR_APP_ID", token, body)
        if(apiResponse.exception != null) {
            viewModel.errorMessage.value = apiResponse.exception.userFacingMessage
        }
        else{
            // The original file is passed so the APK name is derived from the AAB name.
            viewModel.downloadFile(apiResponse.fileUrl, file)
        }

    } catch (e: Exception) {
        // This also catches URL parsing errors thrown from downloadFile.
        viewModel.errorMessage.value = "Something went wrong"
    }
}
