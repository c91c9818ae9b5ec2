/*
 * A Retrofit service with one suspending multipart POST to convertAabToApkUrlFamily. The package
 * name goes in a header, the token and the file go as parts, and the response is parsed into
 * FileResponse.
 */
package app.xapk.network

import com.evsarel.bundle.model.FileResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ConvertApi {

    @Multipart
    @POST("convertAabToApkUrlFamily")
    suspend fun convertAabToApk(
        @Header("package") packageName: String,
        @Part("token") token: RequestBody,
        @Part file: MultipartBody.Part
    ): FileResponse
}
