package app.net.await

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ContinuationCallback<T>(
    private val continuation: CancellableContinuation<T>
) : Callback<T> {
    /**
     * When isSuccessful is false the continuation resumes with an HttpException, otherwise a null
     * body throws at !!.
     */
    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            continuation.resume(response.body()!!)
        } else {
            continuation.resumeWithException(HttpException(response))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        continuation.resumeWithException(t)
    }
}
