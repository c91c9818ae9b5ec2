/*
 * When invoked, cancels the wrapped Retrofit call only if the continuation is already cancelled;
 * the cause is ignored.
 */
package app.net.await

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call

class CallCancelHandler(
    private val continuation: CancellableContinuation<*>,
    private val call: Call<*>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (continuation.isCancelled) {
            call.cancel()
        }
    }
}
