package app.billing

import com.evsarel.bundle.SplashActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Performs an asynchronous connection check utilizing Google's DNS (`8.8.8.8`) over port 53
 * and hands the result to [StartupChecker] on the UI thread. The system properties
 * `connection.check.host` and `connection.check.port` point the check elsewhere.
 *
 * @param activity The invoking [SplashActivity] context.
 */
class ConnectionCheckCoroutine(private val activity: SplashActivity) {

    /**
     * Waits two seconds, then tries to connect.
     */
    suspend fun checkConnection() {
        // The check always waits two seconds before the socket attempt, including on a retry.
        delay(2000L)
        withContext(Dispatchers.IO) {
            try {
                val sock = Socket()
                val sockaddr = InetSocketAddress(System.getProperty("connection.check.host", "8.8.8.8"), Integer.getInteger("connection.check.port", 53))
                // A connect that exceeds 3000 ms throws, which lands in the offline branch just
                // like a refused connection.
                sock.connect(sockaddr, 3000)
                sock.close()
                // StartupChecker touches views, so it is posted to the UI thread instead of run on
                // the IO dispatcher.
                activity.runOnUiThread(StartupChecker(activity, true))
            } catch (e: IOException) {
                activity.runOnUiThread(StartupChecker(activity, false))
            }
        }
    }
}
