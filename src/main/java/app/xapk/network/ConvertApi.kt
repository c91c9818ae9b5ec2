package app.xapk.network

import com.evsarel.bundle.model.FileResponse
import r.b0
import r.i0
import u.j0.i
import u.j0.l
import u.j0.o_2
import u.j0.q_2

interface ConvertApi {

    /**
     * Multipart upload; the package travels as a header and the token and file as parts.
     */
    @l
    @o_2("convertAabToApkUrlFamily")
    suspend fun convertAabToApk(
        @i("package") packageName: String,
        @q_2("token") token: i0,
        @q_2 file: b0.c
    ): FileResponse
}
