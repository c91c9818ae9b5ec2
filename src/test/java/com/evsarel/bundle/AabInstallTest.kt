/*
 * Robolectric tests of the app-bundle path. A real bundle, built with aapt2 and bundletool, is
 * uploaded to a local converter server, and the APK that comes back is saved and installed.
 * Conflict, invalid-file, server-down, failed-download and upload-progress cases are checked too.
 * Helpers such as launchMain, waitUntil, sessions and reportApkStatus launch the activity, wait
 * for conditions and send install statuses.
 */
package com.evsarel.bundle

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.android.tools.build.bundletool.commands.BuildBundleCommand
import app.installer.aab.AabInstallerViewModel
import app.installer.files.FileRequestBody
import com.evsarel.bundle.aab.AabInstallerFragment
import com.evsarel.bundle.aab.AabInstallerInfoFragment
import com.evsarel.bundle.common.ErrorResolutionFragment
import com.evsarel.installer.xapk.R
import com.google.common.collect.ImmutableList
import com.shuhart.stepview.StepView
import converter.ConverterServer
import io.paperdb.Paper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AabInstallTest {
    private val storage: File get() = Environment.getExternalStorageDirectory()

    /** A minimal app bundle: a base module linked by aapt2 in proto format, bundled by bundletool. */
    private fun makeAab(out: File): File {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.example.bundled" android:versionCode="1"><application android:label="Bundled" android:hasCode="false"/></manifest>""")
        // Needs aapt2 on the PATH and the framework resources at that path; bundletool takes
        // module resources in proto format.
        val aapt2 = ProcessBuilder("aapt2", "link", "--proto-format", "-o", "$dir/base.ap_", "--manifest", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk").redirectErrorStream(true).start()
        // Fails with the tool's combined output and error text when linking does not exit with 0.
        check(aapt2.waitFor() == 0) { aapt2.inputStream.bufferedReader().readText() }
        val module = File(dir, "base.zip")
        ZipFile(File(dir, "base.ap_")).use { linked ->
            ZipOutputStream(module.outputStream()).use { zip ->
                linked.entries().toList().forEach {
                    // A bundletool module keeps its manifest under manifest/; every other entry
                    // keeps its name.
                    zip.putNextEntry(ZipEntry(if (it.name == "AndroidManifest.xml") "manifest/AndroidManifest.xml" else it.name))
                    zip.write(linked.getInputStream(it).readBytes())
                }
            }
        }
        // Overwriting lets repeated runs write to the same output file.
        BuildBundleCommand.builder().setModulesPaths(ImmutableList.of(module.toPath())).setOutputPath(out.toPath())
            .setOverwriteOutput(true).build().execute()
        return out
    }

    /**
     * Waits, with a bound of 60, for the error screen and then returns its message text; the
     * assertion fails if the screen never appears.
     */
    private fun errorMessage(main: MainActivity): String {
        assertTrue(waitUntil(60) { main.currentFragment() is ErrorResolutionFragment })
        return main.currentFragment().requireView().findViewById<TextView>(R.id.messageTextView).text.toString()
    }

    @Test
    fun aabIsUploadedConvertedDownloadedAndInstalled() {
        val server = ConverterServer().start()
        // Set before launch, so the converter base URL points at the local server's port.
        System.setProperty("converter.baseUrl", "http://127.0.0.1:${server.port}/")
        try {
            val aab = makeAab(File(storage, "app.aab"))
            // TinyApplication loads this flag from Paper in onCreate; setting it here overrides
            // the stored value for this run.
            TinyApplication.getInstance().showXiaomiDialog = false
            val main = launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(aab)))
            main.currentFragment().requireView().findViewById<Button>(R.id.installButton).performClick()
            // Idling the main looper runs the pending navigation to the info screen.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val info = main.currentFragment() as AabInstallerInfoFragment
            // The box is checked before install, so the flag asserted below should be stored as
            // false.
            info.requireView().findViewById<CheckBox>(R.id.checkbox).isChecked = true
            info.requireView().findViewById<Button>(R.id.installButton).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(false, Paper.book().read("SHOW_BUNDLE_INSTALLATION_STEPS", true))

            val fragment = main.currentFragment() as AabInstallerFragment
            // A single install session means the upload, conversion and download have finished.
            assertTrue(waitUntil(60) { sessions().size == 1 })
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("APK file saved in "))
            // single() also asserts that exactly one file was saved in that folder.
            val saved = File(storage, "Universal Installer").listFiles()!!.single()
            assertEquals("com.example.bundled", main.packageManager.getPackageArchiveInfo(saved.path, 0)!!.packageName)
            assertEquals(3, fragment.requireView().findViewById<StepView>(R.id.stepView).currentStep)

            // A conflict: after the uninstall the same APK installs again, with no new upload.
            waitUntil(2) { false }
            reportApkStatus(PackageInstaller.STATUS_FAILURE_CONFLICT, "com.example.bundled")
            (main.currentFragment() as ErrorResolutionFragment).requireView().findViewById<Button>(R.id.unInstallButton).performClick()
            // Answers the uninstall request with RESULT_OK, as if the user had confirmed it.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(waitUntil { sessions().size == 2 })
            val steps = fragment.requireView().findViewById<StepView>(R.id.stepView)

            reportApkStatus(PackageInstaller.STATUS_SUCCESS, "com.example.bundled")
            assertTrue(waitUntil { fragment.requireView().findViewById<View>(R.id.openFileButton).visibility == View.VISIBLE })
            assertTrue(steps.isDone)

            val installer = { path: String ->
                NavHostFragment.findNavController(main.currentFragment())
                    .navigate(R.id.aabInstallerFragment, Bundle().apply { putString("FILE_PATH", path) })
            }
            // A text file named as a bundle must end on the invalid-bundle message.
            installer(File(storage, "bad.aab").apply { writeText("not a bundle") }.path)
            assertEquals("The file is not a valid app bundle", errorMessage(main))

            // With the server down, the same valid bundle must fail with the generic message.
            server.stop()
            installer(aab.path)
            assertEquals("Something went wrong", errorMessage(main))
        } finally {
            // Runs on every exit, so the server is stopped even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun aFailedDownloadIsReportedAndNothingIsSaved() {
        val server = ConverterServer().start()
        try {
            val model = AabInstallerViewModel()
            // runBlocking waits for the download to end; the looper is then idled so posted
            // LiveData values arrive.
            runBlocking { model.downloadFile("http://127.0.0.1:${server.port}/files/missing.apk", File(storage, "app.aab")) }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("Something went wrong", model.errorMessage.value)
            assertEquals(null, model.apkFile.value)
            // The save folder must stay empty after a failed download; the !! also requires the
            // folder to exist.
            assertEquals(0, File(storage, "Universal Installer").listFiles()!!.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun uploadProgressReachesAHundred() {
        // 4096 zero bytes; the expected reports are 2048 of 4096 = 50, then 100.
        val file = File.createTempFile("upload", ".aab").apply { writeBytes(ByteArray(4096)) }
        val seen = mutableListOf<Int>()
        FileRequestBody(file, "*", object : FileRequestBody.ProgressCallback {
            override fun onProgress(progress: Int) { seen += progress }
        }).writeTo(okio.Buffer())
        // Idled so that any progress posted to the main looper is collected before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(50, 100), seen)
    }
}
