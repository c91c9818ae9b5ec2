/*
 * Wraps every response body in a ProgressResponseBody that carries the listener, so body reads go
 * through that wrapper. Requests pass through unchanged.
 */
package app.installer.files

import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor(private val listener: ProgressListener) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        return originalResponse.newBuilder()
            .body(ProgressResponseBody(originalResponse.body, listener))
            .build()
    }
}
