package app.net.await

import j.a.p_2
import u.d

class CallCancelHandler(
    private val continuation: p_2<*>,
    private val call: d<*>
) : (Throwable?) -> Unit {
    /**
     * The call is cancelled only after a cancelled continuation, and normal completion leaves it
     * alone.
     */
    override fun invoke(cause: Throwable?) {
        if (continuation.isCancelled) {
            call.cancel()
        }
    }
}
