/*
 * Resumes a coroutine continuation from a Retrofit callback with the whole Response, whatever its
 * HTTP status. Only transport failures resume with an exception.
 */
package app.net.await

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RawContinuationCallback<T>(
    private val continuation: CancellableContinuation<Response<T>>
) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        continuation.resume(response)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        continuation.resumeWithException(t)
    }
}
