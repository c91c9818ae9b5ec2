/*
 * Runs the start sequence from SplashActivity. The connection check is pointed at a local port
 * through system properties, so whether a ServerSocket is listening decides the outcome. With a
 * listener the splash starts MainActivity and finishes, and the dashboard's tabs and header are
 * checked and drawn to a PNG. Without one a snackbar with Retry appears and nothing starts until a
 * listener is open and Retry is clicked. NATIVE graphics mode gives the drawn bitmap real pixels.
 */
package com.evsarel.bundle

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import com.evsarel.installer.xapk.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Resets shared state first, then sets the host and port that the connection check reads.
     */
    private fun pointCheckAt(port: Int) {
        resetSharedState()
        System.setProperty("connection.check.host", "127.0.0.1")
        System.setProperty("connection.check.port", port.toString())
    }

    /** The README's start: splash, network check against a local listener, update check, dashboard. */
    @Test
    fun splashReachesTheDashboard() {
        // Port 0 picks a free port; the socket stays open for the whole block, so the check finds
        // a listener.
        ServerSocket(0).use { listener ->
            pointCheckAt(listener.localPort)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertTrue(waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
            val intent = shadowOf(splash).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            assertTrue(splash.isFinishing)

            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // Runs the looper and its clock for about two seconds so the dashboard settles before
            // it is read.
            waitUntil(2) { false }
            val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
            assertEquals(listOf("aab", "apks", "xapk", "apk", "apkm"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
            val header = main.findViewById<View>(R.id.header).findViewById<TextSwitcher>(R.id.textSwitcher)
            assertEquals(main.getString(R.string.label_aab), (header.currentView as TextView).text)

            // The decor view is measured and laid out at 1080 by 1920 so it has a size to draw
            // into the bitmap.
            val root = main.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/dashboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun offlineShowsRetryUntilTheNetworkIsBack() {
        // Opens and closes a socket at once, so the port is free and nothing listens on it.
        val port = ServerSocket(0).use { it.localPort }
        pointCheckAt(port)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(waitUntil { splash.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null })
        val text = splash.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        assertEquals(splash.getString(R.string.err_check_net_connection), text)
        val retry = splash.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals("Retry", retry.text.toString())
        // While offline the splash starts no activity.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())

        // Kept to show that retrying replaces the interstitial ad with a new object.
        val firstAd = TinyApplication.interstitialAd
        // Listening on the same port makes the retried check succeed.
        ServerSocket(port).use {
            retry.performClick()
            assertTrue(splash.retried)
            assertTrue(waitUntil { shadowOf(splash).peekNextStartedActivity() != null })
            assertTrue(TinyApplication.interstitialAd !== firstAd)
        }
    }
}
