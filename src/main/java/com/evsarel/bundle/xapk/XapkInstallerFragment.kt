/*
 * Installs an xapk from a file path on a background thread. The archive's apks are unpacked into a
 * folder beside it and its obb data into Android/obb, then an installer object is picked by the
 * number of apks found. The multi-apk installer is handed a listener that streams the apk files
 * into one PackageInstaller session, whose commit result comes back to MainActivity as an intent
 * that handleIntent reads. That result becomes a confirmation prompt, a success callback, a cancel
 * toast or a move to an error screen. The single-apk installer is handed a listener that starts an
 * install activity instead.
 */
package com.evsarel.bundle.xapk

import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.TextSwitcher
import android.widget.Toast
import app.apk.util.createInstallIntent
import app.apk.util.navigate
import app.base.common.files.FileHelper
import app.installer.BaseInstallerFragment
import app.xapk.install.ApkNameFilter
import app.xapk.install.ObbPathFilter
import app.xapk.install.SingleXapkInstaller
import app.xapk.install.XapkInstaller
import com.google.android.material.progressindicator.LinearProgressIndicator as ProgressIndicator
import com.evsarel.bundle.MainActivity
import com.evsarel.installer.xapk.R
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.util.concurrent.Executors
import org.zeroturnaround.zip.ZipException
import org.zeroturnaround.zip.ZipUtil
import app.xapk.install.MultiXapkInstaller

open class XapkInstallerFragment : BaseInstallerFragment() {
    /**
     * Request code passed to startActivityForResult when the user must confirm a session install.
     */
    var requestCode: Int = 100

    override val itemCategory: String get() {
        return getString(R.string.label_xapk)
    }

    /**
     * Updates the status views on the calling thread, then runs all unpacking and installing on a
     * separate executor thread. Errors found there are sent back to onError through runOnUiThread.
     */
    override fun installFromPath(path: String) {
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
            .setText(getString(R.string.label_installing))
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).visibility =
            View.VISIBLE
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility =
            View.GONE
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).isIndeterminate =
            true
        requireView().findViewById<ProgressIndicator>(R.id.progressIndicatorDeterminate).visibility =
            View.VISIBLE
        Executors.newSingleThreadExecutor()?.execute {
            // The job runs only if the fragment still has an activity; if it is detached by then,
            // nothing is unpacked or installed.
            activity?.baseContext?.let { context ->
                val isSplitInstall: Boolean = this@XapkInstallerFragment.isSplitInstall

                // split支持，将一个app的多个split安装到一个session中
                val mulPackInstallListener: (String, ArrayList<String>) -> Unit = {
                        _, apkPathList ->
                    activity?.let {
                        val packInstaller = it.packageManager?.packageInstaller
                        // MODE_FULL_INSTALL makes the session replace the whole app rather than
                        // add splits to an installed one.
                        val sessionParams = PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL
                        )
                        val session = packInstaller!!.openSession(
                            packInstaller.createSession(sessionParams)
                        )
                        // A session that fails part way is abandoned, so its staged files are dropped.
                        try {
                            apkPathList.forEach { item ->
                                val splitName: String
                                // Each session entry is named by the apk's file name without its
                                // directory, e.g. /sdcard/game/base.apk gives base.apk; a blank
                                // path gives an empty name.
                                splitName = if (FileHelper.isBlankPath(item)) {
                                    ""
                                } else {
                                    val subdirIndex = item.lastIndexOf(File.separator)
                                    if (subdirIndex == -1) {
                                        item
                                    } else {
                                        item.substring(subdirIndex + 1)
                                    }
                                }
                                // The length is declared up front so the session knows how many
                                // bytes this entry will hold.
                                val splitFileLength = File(item).length()
                                session.openWrite(splitName, 0, splitFileLength).use { splitOutputStream ->
                                    BufferedInputStream(FileInputStream(item)).use { input ->
                                        val buffer = ByteArray(16 * 1024)
                                        var byteCount: Int
                                        // read returns -1 at end of file, which ends the loop;
                                        // each pass copies at most 16 KiB.
                                        while (input.read(buffer).also { byteCount = it } >= 0) {
                                            splitOutputStream.write(buffer, 0, byteCount)
                                        }
                                    }
                                }
                            }
                            // The install result comes back to MainActivity with this action, which
                            // handleIntent checks for; both strings must stay the same.
                            val resultIntent = Intent(this@XapkInstallerFragment.context, MainActivity::class.java)
                            resultIntent.action = "com.evsarel.bundle.SESSION_API_PACKAGE_INSTALLED"
                            // Request code 0 with FLAG_UPDATE_CURRENT means every commit shares
                            // one pending intent whose extras are refreshed.
                            val pendingIntent = PendingIntent.getActivity(
                                this@XapkInstallerFragment.context,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            // The result is not returned here; the system delivers it later
                            // through the pending intent. close only releases this app's handle on
                            // the session.
                            session.commit(pendingIntent.intentSender)
                            session.close()
                        } catch (e: Exception) {
                            session.abandon()
                            // Rethrown so the caller of the listener still sees the original
                            // failure.
                            throw e
                        }
                    }
                }
                // xapk仅包含一个apk，直接调用单包安装
                val singleXapkInstaller: (String) -> Unit = { path ->
                    val file = FileHelper.getFileByPath(path)
                    if (file != null) {
                        // Only a SecurityException from starting the activity is caught; a file
                        // that does not exist starts nothing.
                        try {
                            if (file.exists()) {
                                context.startActivity(createInstallIntent(file, true, context))
                            }
                        } catch (e: SecurityException) {
                            e.printStackTrace()
                        }
                    }
                }
                Log.i("Inside","createXapkInstaller")
                // A null installer, from a bad path, a failed unzip or a failed obb unpack, is
                // reported as an error on the UI thread.
                createXapkInstaller(isSplitInstall, path, mulPackInstallListener, singleXapkInstaller)?.let { xapkInstaller ->
                    try {
                        // Only a ZipException raised by install is turned into an error message
                        // here.
                        xapkInstaller.install(xapkInstaller.xapkPath, context)
                    } catch (e:ZipException){
                        activity?.runOnUiThread { onError("", "Something went wrong!!") }
                    }

                } ?: activity?.runOnUiThread { onError("", "Something went wrong!!") }
            }

        }

    }

    // Unpacks the apks next to the xapk file and its obb files into Android/obb,
    // then picks an installer by the number of apks found.
    private fun createXapkInstaller(
        isSplitInstall: Boolean,
        xapkFilePath: String?,
        onMultiInstaller: (String, ArrayList<String>) -> Unit,
        onSingleInstaller: (String) -> Unit
    ): XapkInstaller? {
        // A null or empty path yields no installer, which the caller reports as an error.
        if (xapkFilePath.isNullOrEmpty()) {
            return null
        }
        val xapkFile = File(xapkFilePath)

        // file name without directory and extension
        var fileName = xapkFile.path
        if (FileHelper.isBlankPath(fileName)) {
            fileName = ""
        } else {
            // For /sdcard/Download/game.xapk the name becomes game; for game.xapk with no
            // separator it is also game. In /sdcard/v1.2/game the dot sits before the last
            // separator, so it is ignored and the name stays game.
            val lastPoint = fileName.lastIndexOf('.')
            val lastSeparator = fileName.lastIndexOf(File.separator)
            fileName = if (lastSeparator == -1) {
                if (lastPoint == -1) fileName else fileName.substring(0, lastPoint)
            } else if (lastPoint != -1 && lastSeparator <= lastPoint) {
                fileName.substring(lastSeparator + 1, lastPoint)
            } else {
                fileName.substring(lastSeparator + 1)
            }
        }

        // The apks go into a folder named after the xapk beside it, e.g.
        // /sdcard/Download/game.xapk unpacks to /sdcard/Download/game.
        var unzipOutputDirPath: String? = "${xapkFile.parent}${File.separator}$fileName"
        // If the folder cannot be created, the path is cleared and the method returns null.
        if (!FileHelper.ensureDirExists(unzipOutputDirPath)) {
            unzipOutputDirPath = null
        }
        if (unzipOutputDirPath.isNullOrEmpty()) {
            return null
        }
        val unzipOutputDir = File(unzipOutputDirPath)
        val charset = Charset.forName("UTF-8")
        try {
            // ApkNameFilter, as a ZipUtil name mapper, decides which archive entries are extracted
            // and under what names; entry names are read as UTF-8.
            ZipUtil.unpack(xapkFile, unzipOutputDir, ApkNameFilter, charset)
        } catch (e: ZipException) {
            e.printStackTrace()
            return null
        }

        // A folder that cannot be listed counts as empty, which gives zero apks.
        var files: Array<File>? = unzipOutputDir.listFiles() ?: arrayOf()
        // For split installs, if the first listed entry is itself a folder, the apks are counted
        // inside that folder instead.
        if (isSplitInstall && files!!.firstOrNull()?.listFiles() != null) {
            files = files[0].listFiles()
        }
        // Only regular files ending in .apk count; folders and other files are left out of the
        // total.
        val apkSize = files?.count { it.isFile && it.name.endsWith(".apk") } ?: 0

        // Obb data goes to Android/obb on external storage when it is mounted, otherwise under the
        // parent of the data directory.
        val obbDirPath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            "${Environment.getExternalStorageDirectory().path}${File.separator}Android${File.separator}obb"
        } else {
            "${Environment.getDataDirectory().parentFile.toString()}${File.separator}Android${File.separator}obb"
        }
        FileHelper.ensureDirExists(obbDirPath)
        val obbOutputDir = File(obbDirPath)
        var obbUnzipped = false
        try {
            // The same xapk is unpacked a second time, now through ObbPathFilter built from the
            // Android/obb prefix, into the obb folder.
            ZipUtil.unpack(xapkFile, obbOutputDir, ObbPathFilter("Android/obb"))
            Log.d("install_open_apk_tag", "unzip obb to Android/obb succeed")
            obbUnzipped = true
        } catch (e: ZipException) {
            e.printStackTrace()
        }
        // A ZipException in the obb step stops the install even when the apks unpacked without
        // error.
        if (!obbUnzipped) {
            return null
        }
        // Two or more apks get the session listener; one or zero apks get the single-apk listener.
        return if (apkSize > 1) {
            MultiXapkInstaller(isSplitInstall, xapkFilePath, unzipOutputDir, onMultiInstaller)
        } else {
            SingleXapkInstaller(xapkFilePath, unzipOutputDir, onSingleInstaller)
        }
    }

    /**
     * Handles only intents carrying the session result action; any other action is ignored. Status
     * starts at -100, and without extras it stays there, matches no case and reaches the else
     * branch.
     */
    @TargetApi(21)
    override fun handleIntent(intent: Intent) {
        val extras = intent.extras
        if ("com.evsarel.bundle.SESSION_API_PACKAGE_INSTALLED" == intent.action) {
            var status: Int = -100
            if (extras != null) {
                status = extras.getInt(PackageInstaller.EXTRA_STATUS)
            }
            when (status) {
                // The system needs the user to confirm; the confirmation intent arrives in
                // EXTRA_INTENT and is launched with requestCode.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // the user has to confirm the install
                    val confirmationIntent = extras!!.get(Intent.EXTRA_INTENT) as Intent
                    startActivityForResult(confirmationIntent, requestCode)
                }
                // Success is reported only when the result carries a package name.
                PackageInstaller.STATUS_SUCCESS -> {
                    val packageName = extras?.getString(PackageInstaller.EXTRA_PACKAGE_NAME)
                    if (packageName != null) {
                        onInstallSuccess(packageName)
                    }
                }
                // A user-aborted install shows a toast and returns to the dashboard.
                PackageInstaller.STATUS_FAILURE_ABORTED -> {
                    Toast.makeText(requireContext(),"Installation Cancelled!",Toast.LENGTH_SHORT).show()
                    navigate(
                        dashboardActionId
                    )
                }
                // Invalid or conflicting packages go to the error screen marked as needing
                // uninstallation, with the file path and, when known, the package name.
                PackageInstaller.STATUS_FAILURE_INVALID, PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                    val errorActionId = this.errorActionId
                    val bundle = Bundle()
                    bundle.putString("FILE_PATH", filePath)
                    if (extras != null) {
                        val packageName =
                            extras.getString(PackageInstaller.EXTRA_PACKAGE_NAME)
                        if (packageName != null) {
                            bundle.putString("PACKAGE_NAME", packageName)
                        }
                    }
                    bundle.putBoolean("REQUIRES_UNINSTALLATION", true)
                    navigate(errorActionId, bundle)
                }
                else -> {
                    // Every other status goes to the same error screen without the uninstall mark.
                    val errorActionId = this.errorActionId
                    val bundle = Bundle()
                    bundle.putString("FILE_PATH", filePath)
                    if (extras != null) {
                        val packageName =
                            extras.getString(PackageInstaller.EXTRA_PACKAGE_NAME)
                        if (packageName != null) {
                            bundle.putString("PACKAGE_NAME", packageName)
                        }
                    }
                    bundle.putBoolean("REQUIRES_UNINSTALLATION", false)
                    navigate(errorActionId, bundle)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Read when the background job starts. When true, createXapkInstaller looks inside a nested
     * first folder and passes the flag on to MultiXapkInstaller.
     */
    open val isSplitInstall = false
}
