package app.net.await

import j.a.p_2
import retrofit2.HttpException
import u.b0
import u.d
import u.f_2

class ContinuationCallback<T>(
    private val continuation: p_2<T>
) : f_2<T> {
    /**
     * When a() is false the continuation resumes with an HttpException, otherwise a null b throws
     * at !!.
     */
    override fun a(call: d<T>, response: b0<T>) {
        if (response.a()) {
            continuation.x(response.b!!)
        } else {
            continuation.u(HttpException(response))
        }
    }

    override fun b(call: d<T>, t: Throwable) {
        continuation.u(t)
    }
}
