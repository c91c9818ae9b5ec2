/*
 * Runs the package installers against zip files built here from real APKs made by makeApk. install
 * navigates the current MainActivity to an installer destination, passing the file path as
 * FILE_PATH, and returns the installer fragment. result delivers an install status through a new
 * intent carrying the session installed action. Storage is mounted before each test. The tests
 * check the system installer intent for a single APK, the sessions counted in Robolectric's
 * PackageInstaller for split sets, and the screen each status leads to.
 */
package com.evsarel.bundle

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextSwitcher
import androidx.navigation.fragment.NavHostFragment
import app.installer.BaseInstallerFragment
import com.evsarel.bundle.common.ErrorResolutionFragment
import com.evsarel.bundle.dashboard.DashBoardFragment
import com.evsarel.installer.xapk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class XapkInstallTest {
    private val storage: File get() = Environment.getExternalStorageDirectory()

    @Before
    fun mountStorage() {
        // Resetting here also makes the PackageInstaller on the main thread before any installer
        // work runs.
        resetSharedState()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }
    private val app get() = RuntimeEnvironment.getApplication()

    /** A package file holding real APKs (entry name to package) and an obb entry. */
    private fun pack(name: String, apks: Map<String, String>, obb: String? = null): File {
        // Each APK is built into a temp file and its bytes copied into an entry; the obb entry
        // holds three bytes, and a "{}" manifest.json is always added.
        val out = File(storage, name)
        ZipOutputStream(out.outputStream()).use { zip ->
            apks.forEach { (entry, pkg) ->
                zip.putNextEntry(ZipEntry(entry))
                zip.write(makeApk(File.createTempFile("apk", ".apk"), pkg).readBytes())
            }
            obb?.let { zip.putNextEntry(ZipEntry(it)); zip.write(byteArrayOf(1, 2, 3)) }
            zip.putNextEntry(ZipEntry("manifest.json")); zip.write("{}".toByteArray())
        }
        return out
    }

    private fun install(controller: ActivityController<MainActivity>, destination: Int, file: File): BaseInstallerFragment {
        val main = controller.get()
        NavHostFragment.findNavController(main.currentFragment())
            .navigate(destination, Bundle().apply { putString("FILE_PATH", file.path) })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return main.currentFragment() as BaseInstallerFragment
    }

    private fun result(controller: ActivityController<MainActivity>, status: Int) {
        // Every status is reported for com.example.game.
        controller.newIntent(Intent(app, MainActivity::class.java).setAction("com.evsarel.bundle.SESSION_API_PACKAGE_INSTALLED")
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.game"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun header(fragment: BaseInstallerFragment) =
        fragment.requireView().findViewById<View>(R.id.header).findViewById<TextSwitcher>(R.id.textSwitcher).shownText

    @Test
    fun singleApkXapkUnpacksObbAndOpensTheSystemInstaller() {
        // One APK plus an obb entry: the APK is unpacked into a folder named after the file, the
        // obb into Android/obb, and ACTION_VIEW goes out through the file provider with a read
        // grant.
        val xapk = pack("game.xapk", mapOf("com.example.game.apk" to "com.example.game"),
            "Android/obb/com.example.game/main.1.com.example.game.obb")
        install(Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }, R.id.xapkInstallerFragment, xapk)
        // The started activity is read from the application's shadow, not the activity's.
        assertTrue(waitUntil { shadowOf(app).peekNextStartedActivity() != null })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.evsarel.installer.xapk.fileprovider/external_files/game/com.example.game.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(storage, "game/com.example.game.apk").isFile)
        assertTrue(File(storage, "Android/obb/com.example.game/main.1.com.example.game.obb").isFile)
    }

    @Test
    fun splitPackagesGoIntoOneSessionAndTheirResultsReachTheScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
        // Two APKs of one package form a split set; each install adds one session, so the count
        // grows 1, 2, 3, 4 across the test.
        val split = mapOf("base.apk" to "com.example.game", "config.en.apk" to "com.example.game")
        val xapk = install(controller, R.id.xapkInstallerFragment, pack("game.xapk", split))
        assertTrue(waitUntil { sessions().size == 1 })
        // Success shows the open button on the installer screen.
        result(controller, PackageInstaller.STATUS_SUCCESS)
        assertTrue(waitUntil { xapk.requireView().findViewById<View>(R.id.openFileButton).visibility == View.VISIBLE })

        // The apks package keeps its entries under splits/.
        val apks = install(controller, R.id.apksInstallerFragment, pack("bundle.apks", split.mapKeys { "splits/${it.key}" }))
        assertEquals(app.getString(R.string.label_apks), header(apks))
        assertTrue(waitUntil { sessions().size == 2 })
        // An aborted install shows "Installation Cancelled!" and returns to the dashboard.
        result(controller, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("Installation Cancelled!", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().currentFragment() is DashBoardFragment)

        val apkm = install(controller, R.id.apkmInstallerFragment, pack("bundle.apkm", split))
        assertEquals(app.getString(R.string.label_apkm), header(apkm))
        assertTrue(waitUntil { sessions().size == 3 })
        // A conflict opens the error screen with the uninstall button visible; a storage failure
        // later hides it.
        result(controller, PackageInstaller.STATUS_FAILURE_CONFLICT)
        var error = controller.get().currentFragment() as ErrorResolutionFragment
        assertEquals(View.VISIBLE, error.requireView().findViewById<View>(R.id.unInstallButton).visibility)

        // Back and cancel leave the error screen before the next install starts.
        controller.get().onBackPressedDispatcher.onBackPressed()
        error.requireView().findViewById<View>(R.id.cancelButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        install(controller, R.id.apkmInstallerFragment, pack("other.apkm", split))
        assertTrue(waitUntil { sessions().size == 4 })
        result(controller, PackageInstaller.STATUS_FAILURE_STORAGE)
        error = controller.get().currentFragment() as ErrorResolutionFragment
        assertEquals(View.GONE, error.requireView().findViewById<View>(R.id.unInstallButton).visibility)

        // Once back on the dashboard, a late aborted result leaves the dashboard showing.
        NavHostFragment.findNavController(error).popBackStack(R.id.dashBoardFragment2, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        result(controller, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertTrue(controller.get().currentFragment() is DashBoardFragment)
    }

    @Test
    fun notAZipShowsAnErrorAndNoApkInstallsNothing() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
        // A file that is not a zip ends on the error screen.
        File(storage, "broken.xapk").writeText("not a zip")
        install(controller, R.id.xapkInstallerFragment, File(storage, "broken.xapk"))
        assertTrue(waitUntil { controller.get().currentFragment() is ErrorResolutionFragment })
        // An apks package with no APKs still gets an "empty" folder, but no session and no system
        // installer; the never-true wait runs the looper for about three seconds first.
        install(controller, R.id.apksInstallerFragment, pack("empty.apks", emptyMap()))
        waitUntil(3) { false }
        assertTrue(File(storage, "empty").isDirectory)
        assertEquals(0, sessions().size)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
