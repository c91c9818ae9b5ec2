/*
 * Robolectric tests of single-APK installs. They follow an install to the success screen, each
 * failure status to its error screen, and a conflict's uninstall back to a second install. Each
 * case waits for a session and its PendingIntent, sends a status through reportApkStatus and
 * checks the screen that results.
 */
package com.evsarel.bundle

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.installer.InterstitialAdListener
import app.installer.files.InstallErrorMessages
import com.evsarel.bundle.apk.ApkInstallerFragment
import com.evsarel.bundle.common.AppStatusReceiver
import com.evsarel.bundle.common.ErrorResolutionFragment
import org.robolectric.RuntimeEnvironment
import com.evsarel.bundle.dashboard.DashBoardFragment
import com.evsarel.installer.xapk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallApkTest {
    /**
     * A getter, so each read builds the APK again through makeApk.
     */
    private val apk: File get() = makeApk(File(Environment.getExternalStorageDirectory(), "apps/plain.apk"), "com.example.plain")

    /**
     * Navigates straight to the installer with FILE_PATH, idles the looper so the fragment is
     * shown, and returns it.
     */
    private fun installer(main: MainActivity, path: String): ApkInstallerFragment {
        NavHostFragment.findNavController(main.currentFragment())
            .navigate(R.id.apkInstallerFragment, Bundle().apply { putString("FILE_PATH", path) })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return main.currentFragment() as ApkInstallerFragment
    }

    /** Waits for the session and for the PendingIntent that its commit reports through. */
    private fun waitForSession(count: Int) = assertTrue(waitUntil {
        // FLAG_NO_CREATE only looks up an existing broadcast PendingIntent with request code 100
        // for AppStatusReceiver; null means none exists yet.
        sessions().size == count && android.app.PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 100,
            Intent(RuntimeEnvironment.getApplication(), AppStatusReceiver::class.java), android.app.PendingIntent.FLAG_NO_CREATE) != null
    })

    @Test
    fun apkFromTheSelectScreenInstallsToTheSuccessScreen() {
        TinyApplication.getInstance().showXiaomiDialog = false
        val main = launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(apk)))
        main.currentFragment().requireView().findViewById<Button>(R.id.installButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val fragment = main.currentFragment() as ApkInstallerFragment
        waitForSession(1)

        reportApkStatus(PackageInstaller.STATUS_SUCCESS, "com.example.plain")
        val view = fragment.requireView()
        assertEquals(main.getString(R.string.label_installation_success), view.findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).shownText)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lottieView).visibility)
        assertTrue(waitUntil { view.findViewById<Button>(R.id.openFileButton).visibility == View.VISIBLE })
        // After a success, the interstitial ad holds the installer's listener.
        assertTrue(TinyApplication.interstitialAd!!.adListener is InterstitialAdListener)
        view.findViewById<Button>(R.id.openFileButton).performClick()
        // With no launcher activity known for the package, a click on open starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.plain")
        // Registers a launcher activity for the package, so the next click can start it.
        shadowOf(main.packageManager).addResolveInfoForIntent(launch, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.plain"; name = "com.example.plain.Main" }
        })
        view.findViewById<Button>(R.id.openFileButton).performClick()
        assertEquals("com.example.plain", shadowOf(main).nextStartedActivity.component!!.packageName)

        // With no interstitial ad at all, a second install must still reach the success text.
        TinyApplication.interstitialAd = null
        val again = installer(main, apk.path)
        waitForSession(2)
        reportApkStatus(PackageInstaller.STATUS_SUCCESS, "com.example.plain")
        assertEquals(main.getString(R.string.label_installation_success),
            again.requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).shownText)
    }

    @Test
    fun eachFailureStatusReachesItsScreen() {
        val main = launchMain()
        val path = apk.path
        // mapOf keeps insertion order, so the status at index i runs with i+1 sessions made in
        // total; true marks the statuses that offer to uninstall the current app.
        val expected = mapOf(
            PackageInstaller.STATUS_FAILURE_BLOCKED to false, PackageInstaller.STATUS_FAILURE_STORAGE to false,
            PackageInstaller.STATUS_FAILURE_INVALID to true, PackageInstaller.STATUS_FAILURE_CONFLICT to true,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to true
        )
        expected.entries.forEachIndexed { i, (status, uninstall) ->
            installer(main, path)
            waitForSession(i + 1)
            reportApkStatus(status, "com.example.plain")
            val error = main.currentFragment() as ErrorResolutionFragment
            val message = error.requireView().findViewById<TextView>(R.id.messageTextView).text.toString()
            val uninstallButton = error.requireView().findViewById<Button>(R.id.unInstallButton)
            if (uninstall) {
                assertEquals(main.getString(R.string.lbl_uninstall_the_current_app), message)
                assertEquals(View.VISIBLE, uninstallButton.visibility)
            } else {
                // The other statuses show their text from InstallErrorMessages and hide the
                // uninstall button.
                assertEquals(InstallErrorMessages.errorMessages[status], message)
                assertEquals(View.GONE, uninstallButton.visibility)
            }
            // Back does not leave the error screen; only Cancel returns to the dashboard.
            main.onBackPressedDispatcher.onBackPressed()
            assertTrue(main.currentFragment() is ErrorResolutionFragment)
            error.requireView().findViewById<Button>(R.id.cancelButton).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(main.currentFragment() is DashBoardFragment)
        }

        // The sixth session covers statuses that do not open the error screen.
        installer(main, path)
        waitForSession(6)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action starts the confirmation intent it carries, from the application
        // context.
        reportApkStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, "com.example.plain") { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(main.application).nextStartedActivity.action)
        // An aborted status with that legacy code and an empty package leaves the dashboard shown.
        reportApkStatus(PackageInstaller.STATUS_FAILURE_ABORTED, "") { putExtra("android.content.pm.extra.LEGACY_STATUS", -115) }
        assertTrue(main.currentFragment() is DashBoardFragment)
    }

    @Test
    fun conflictUninstallsThenInstallsTheSameFileAgain() {
        val main = launchMain()
        installer(main, apk.path)
        waitForSession(1)
        reportApkStatus(PackageInstaller.STATUS_FAILURE_CONFLICT, "com.example.plain")
        val error = main.currentFragment() as ErrorResolutionFragment
        error.requireView().findViewById<Button>(R.id.unInstallButton).performClick()
        // The uninstall is requested with ACTION_DELETE on the package Uri and asks for a result.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_DELETE, request.intent.action)
        assertEquals(Uri.parse("package:com.example.plain"), request.intent.data)
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false))

        // RESULT_OK brings the installer screen back, and it opens a second session for the same
        // file.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment() is ApkInstallerFragment)
        waitForSession(2)
    }
}
