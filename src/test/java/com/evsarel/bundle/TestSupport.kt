package com.evsarel.bundle

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and its clock) until the condition holds or the time is up. */
fun waitUntil(seconds: Int = 20, condition: () -> Boolean): Boolean {
    // A wall-clock limit: with the default 20 seconds the loop stops after about 20 seconds of
    // real time.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        // Advances the looper's clock by 100 ms each round, so delayed posts run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return true
        // A short real sleep lets background threads make progress between rounds.
        Thread.sleep(20)
    }
    // One last check after the time is up, so a condition met at the very end still counts.
    return condition()
}

/** The fragment that the navigation host of [MainActivity] shows. */
fun MainActivity.currentFragment(): androidx.fragment.app.Fragment =
    supportFragmentManager.findFragmentById(com.evsarel.installer.xapk.R.id.navHostFragment)!!
        .childFragmentManager.primaryNavigationFragment!!

/**
 * The text last set on a TextSwitcher. Under Robolectric's SDK 35 getNextView always gives the
 * second child, so the text may sit in the child that is not displayed.
 */
val android.widget.TextSwitcher.shownText: String
    get() = (currentView as android.widget.TextView).text.ifEmpty { (nextView as android.widget.TextView).text }.toString()

/** Activities the tests started; AppCompat would recreate them on a theme change in a later test. */
val launched = mutableListOf<org.robolectric.android.controller.ActivityController<out android.app.Activity>>()

/** The app's static state outlives a test in Robolectric's sandbox: back to a new, unpaid user. */
fun resetSharedState() {
    // Each is destroyed on its own, and a failure is ignored so the others are still cleaned up.
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
    // Follow-system is the mode a new process starts with.
    androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    // The package manager makes its PackageInstaller on first use, unguarded: made from two threads
    // at once there would be two, each with its own sessions. The main thread makes it first.
    org.robolectric.RuntimeEnvironment.getApplication().packageManager.packageInstaller
    TinyApplication.selectedTabIndex = 0
    app.xapk.config.Defaults.value = ""
    io.paperdb.Paper.book().write("IS_PRO", false)
}

/** Starts [MainActivity] and lets its navigation settle. */
fun launchMain(intent: android.content.Intent? = null): MainActivity {
    // Every launch starts as a new, unpaid user on tab 0.
    resetSharedState()
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }.get()
        .also { shadowOf(Looper.getMainLooper()).idle() }
}

/** Builds a real, unsigned APK with Debian's aapt; splitRequired marks the base of a split app, null leaves out the meta-data. */
fun makeApk(out: java.io.File, pkg: String, splitRequired: Boolean? = false): java.io.File {
    // A fresh temporary directory per call, so manifests of different packages never mix.
    val dir = kotlin.io.path.createTempDirectory().toFile()
    java.io.File(dir, "AndroidManifest.xml").writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="1">
        <application android:label="$pkg">${if (splitRequired == null) "" else
            "<meta-data android:name=\"com.android.vending.splits.required\" android:value=\"$splitRequired\"/>"}
        </application></manifest>"""
    )
    out.parentFile?.mkdirs()
    // Links against the framework resources at that fixed path; packages the manifest alone, with
    // no code.
    val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).redirectErrorStream(true).start()
    // A nonzero exit fails with aapt's combined output as the message.
    check(aapt.waitFor() == 0) { aapt.inputStream.bufferedReader().readText() }
    return out
}

/** Clicks row [index] of the list in the latest (AppCompat) dialog. */
fun clickDialogItem(index: Int) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    // Position and id are both index, as the list's adapter gives them.
    dialog.listView.performItemClick(dialog.listView, index, index.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Reports an install status the way the system does: through the PendingIntent that the APK install committed with. */
fun reportApkStatus(status: Int, pkg: String, extras: android.content.Intent.() -> Unit = {}) {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    // Request code 100 with FLAG_NO_CREATE finds only an existing PendingIntent; when no install
    // has committed yet, it is null and the !! throws.
    val sender = android.app.PendingIntent.getBroadcast(app, 100,
        android.content.Intent(app, com.evsarel.bundle.common.AppStatusReceiver::class.java), android.app.PendingIntent.FLAG_NO_CREATE)!!
    // Status and package name are set as the installer's broadcast carries them; extras may add to
    // them.
    sender.send(app, 0, android.content.Intent().putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, status)
        .putExtra(android.content.pm.PackageInstaller.EXTRA_PACKAGE_NAME, pkg).apply(extras))
    shadowOf(Looper.getMainLooper()).idle()
}

/** The installer's sessions as Robolectric's PackageInstaller holds them. */
fun sessions() = org.robolectric.RuntimeEnvironment.getApplication().packageManager.packageInstaller.allSessions
