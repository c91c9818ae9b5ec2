package app.net.await

import j.a.p_2
import u.b0
import u.d
import u.f_2

class RawContinuationCallback<T>(
    private val continuation: p_2<b0<T>>
) : f_2<T> {
    /**
     * Every response resumes normally, including error statuses, and only transport failures
     * resume with the throwable.
     */
    override fun a(call: d<T>, response: b0<T>) {
        continuation.x(response)
    }

    override fun b(call: d<T>, t: Throwable) {
        continuation.u(t)
    }
}
