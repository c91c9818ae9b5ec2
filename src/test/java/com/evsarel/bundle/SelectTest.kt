/*
 * Covers the file selection and pre-install screens: picking a file through the system picker, the
 * device notice that can be turned off, the extension check, and where the install button leads
 * for xapk, aab and apk files. pick drives the open button, chooses the first dialog row and
 * answers the GET_CONTENT request with a uri as the picker would. openFile launches MainActivity
 * with a VIEW intent for a file of a given size, with the device notice off. installAndGetDialog
 * clicks install and returns the dialog to check.
 */
package com.evsarel.bundle

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evsarel.bundle.aab.AabInstallerInfoFragment
import com.evsarel.bundle.apk.ApkInstallerFragment
import com.evsarel.bundle.xapk.XapkInstallerFragment
import com.evsarel.installer.xapk.R
import com.google.android.material.tabs.TabLayout
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class SelectTest {
    private val storage: File get() = Environment.getExternalStorageDirectory()

    /** The media provider: answers the data column of the file with id 7. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        // Only selection args of exactly ["7"] get a row, the id carried by the media document uri
        // picked below; any other query returns an empty cursor with the _data column.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data")).apply { if (a?.toList() == listOf("7")) addRow(arrayOf(File(Environment.getExternalStorageDirectory(), "m/media.xapk").path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun pick(main: MainActivity, uri: Uri) {
        // The open button shows a dialog, and row 0 starts the GET_CONTENT picker; its result
        // comes back with RESULT_OK and the uri as data.
        main.currentFragment().requireView().findViewById<Button>(R.id.openFileButton).performClick()
        clickDialogItem(0)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun shownName(main: MainActivity) =
        main.currentFragment().requireView().findViewById<TextView>(R.id.fileNameTextView).text.toString()

    @Test
    fun pickerPathsExtensionCheckDeviceNoticeAndInstall() {
        // Registered under the "media" authority so the media document uri resolves to the file
        // path this provider returns.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val main = launchMain()
        // The package manager reports that this app can request package installs.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        // On the xapk tab the second row opens the select screen, which first shows the device
        // notice.
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        main.findViewById<View>(R.id.optionTwoLayout).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        // Checking skip and confirming clears both the in-memory flag and the stored
        // SHOW_XIAOMI_DIALOG value.
        notice.findViewById<CheckBox>(R.id.skip)!!.isChecked = true
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(TinyApplication.getInstance().showXiaomiDialog)
        assertEquals(false, Paper.book().read(TinyApplication.SHOW_XIAOMI_DIALOG, true))

        // A file uri for a .txt is refused with a toast; an external storage document uri shows
        // the file name from its path.
        pick(main, Uri.fromFile(File(storage, "notes.txt")))
        assertEquals("Please select a .xapk file", ShadowToast.getTextOfLatestToast())
        pick(main, Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fgame.xapk"))
        assertEquals("game.xapk", shownName(main))
        // An empty zip is written at the path the provider reports, then the media uri is picked
        // and its file name shown.
        java.util.zip.ZipOutputStream(File(storage, "m/media.xapk").apply { parentFile!!.mkdirs() }.outputStream()).close()
        pick(main, Uri.parse("content://com.android.providers.media.documents/document/document%3A7"))
        assertEquals("media.xapk", shownName(main))
        val install = main.currentFragment().requireView().findViewById<Button>(R.id.installButton)
        assertEquals(View.VISIBLE, install.visibility)

        // No rewarded ad is loaded, and the install click then reaches XapkInstallerFragment.
        TinyApplication.rewardedAd = null
        install.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment() is XapkInstallerFragment)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After back no AlertDialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing)
    }

    private fun openFile(name: String, mb: Long): MainActivity {
        // setLength makes a file of mb times 1024 times 1024 bytes without writing content, e.g.
        // 80 gives 83,886,080 bytes.
        val file = File(storage, name).apply { RandomAccessFile(this, "rw").use { it.setLength(mb * 1024 * 1024) } }
        // Turned off so the device notice does not cover the select screen.
        TinyApplication.getInstance().showXiaomiDialog = false
        return launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
    }

    /** Clicks install; gives the size dialog ("File Too large!") or else the latest dialog still showing. */
    private fun installAndGetDialog(main: MainActivity): AlertDialog? {
        main.currentFragment().requireView().findViewById<Button>(R.id.installButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // getShownDialogs keeps dialogs already dismissed, so only those still showing count; the
        // size dialog is preferred by its title because other dialogs can be showing at the same
        // time.
        val showing = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }
        return showing.firstOrNull { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "File Too large!" } ?: showing.lastOrNull()
    }

    @Test
    fun aabSizeLimitsForAUserWithoutPro() {
        // For a user without Pro, 80 MB is over the 75 MB shown limit, and the size dialog offers
        // Get Pro.
        var main = openFile("big.aab", 80)
        assertEquals("Max file size: 75 MB", main.currentFragment().requireView().findViewById<TextView>(R.id.fileSizeTextView).text)
        var dialog = installAndGetDialog(main)!!
        assertEquals("Get Pro", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // Dismisses every dialog so the next call cannot pick up one from this file.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        // At 250 MB the size dialog hides its positive button, so no Get Pro offer.
        main = openFile("huge.aab", 250)
        dialog = installAndGetDialog(main)!!
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        // 10 MB is under the limit, so install goes on to AabInstallerInfoFragment.
        main = openFile("small.aab", 10)
        installAndGetDialog(main)
        assertTrue(main.currentFragment() is AabInstallerInfoFragment)
    }

    @Test
    fun invalidApkShowsTheInvalidFileDialog() {
        // A text file with an .apk name gets the invalid file dialog.
        File(storage, "broken.apk").writeText("not an apk")
        TinyApplication.getInstance().showXiaomiDialog = false
        var main = launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(storage, "broken.apk"))))
        assertEquals(main.getString(R.string.dialog_invalid_file_body),
            installAndGetDialog(main)!!.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The base of a split app still gives a dialog; the APK without split meta-data goes on to
        // ApkInstallerFragment.
        makeApk(File(storage, "base.apk"), "com.example.split", splitRequired = true)
        main = launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(storage, "base.apk"))))
        assertTrue(installAndGetDialog(main) != null)

        makeApk(File(storage, "bare.apk"), "com.example.bare", splitRequired = null)
        main = launchMain(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(storage, "bare.apk"))))
        installAndGetDialog(main)
        assertTrue(main.currentFragment() is ApkInstallerFragment)
    }
}
