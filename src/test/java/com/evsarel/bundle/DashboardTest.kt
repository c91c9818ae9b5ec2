/*
 * Robolectric tests of the dashboard. Selecting a tab updates the header and option rows, the
 * bundled config's id pins a tab and hides the bar, and a double back press exits. Files opened
 * from other apps land on the select screen of their format. The config cached in
 * TinyApplication's companion is cleared by reflection after each test, so every test reads it
 * fresh.
 */
package com.evsarel.bundle

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.TextSwitcher
import android.widget.TextView
import com.evsarel.bundle.model.TabInfo
import com.evsarel.bundle.model.remote.RemoteConfig
import com.evsarel.bundle.xapk.SelectXapkFileFragment
import com.evsarel.bundle.apks.SelectApksFileFragment
import com.evsarel.installer.xapk.R
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Kotlin stores a companion's private property as a static field of TinyApplication, so the
     * lookup is on that class and the receiver below is null.
     */
    private val configField = TinyApplication::class.java.getDeclaredField("remoteConfig").apply { isAccessible = true }

    @After
    fun reset() {
        // With the cache cleared, the next getRemoteConfig call reads the asset file again.
        configField.set(null, null)
    }

    /**
     * Reads the text currently shown by the switcher inside one dashboard row.
     */
    private fun row(main: MainActivity, id: Int) =
        main.findViewById<View>(id).findViewById<TextSwitcher>(R.id.textSwitcher).shownText

    @Test
    fun tabsSetHeaderAndOptionsAndBackTwiceExits() {
        val main = launchMain()
        // Tab 4 is the tab described by TabInfo.APKM_TAB.
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(4)!!.select()
        val tab = TabInfo.APKM_TAB
        assertEquals(main.getString(tab.title), row(main, R.id.header))
        assertEquals(main.getString(tab.option1.stringRes), row(main, R.id.optionOneLayout))
        assertEquals(main.getString(tab.option2.stringRes), row(main, R.id.optionTwoLayout))
        assertEquals(main.getString(R.string.pro), row(main, R.id.optionThreeLayout))
        assertEquals(4, TinyApplication.selectedTabIndex)

        // The first back press only shows the toast; the second finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun configIdFixesTheTabAndHidesTheBar() {
        val shipped = TinyApplication.getRemoteConfig()
        // A copy of the shipped config with id "xapk" is put in the cache, so launchMain sees it.
        configField.set(null, shipped.copy(id = "xapk"))
        val main = launchMain()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(View.GONE, tabs.visibility)
        assertEquals(2, tabs.selectedTabPosition)
        assertEquals(main.getString(R.string.label_home), row(main, R.id.header))
        assertEquals(main.getString(R.string.select_xapk), row(main, R.id.optionTwoLayout))
    }

    private fun openFrom(uri: Uri): MainActivity {
        return launchMain(Intent(Intent.ACTION_VIEW, uri))
    }

    /** The WhatsApp media provider: names its file, but the file can't be read. */
    class UnreadableMediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores every argument and always returns one row that holds only a display name.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("shared.apks")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun fileFromAnotherAppOpensTheSelectScreenOfItsFormat() {
        val storage = Environment.getExternalStorageDirectory()
        // A file Uri to a .xapk file in Download; its content does not matter here.
        val xapk = File(storage, "Download/game.xapk").apply { parentFile!!.mkdirs(); writeText("x") }
        var main = openFrom(Uri.fromFile(xapk))
        // Tab 2 is the XAPK tab; the APKS case below expects tab 1.
        assertEquals(2, TinyApplication.selectedTabIndex)
        var shown = main.currentFragment()
        assertTrue(shown is SelectXapkFileFragment)
        assertEquals("game.xapk", shown.requireView().findViewById<TextView>(R.id.fileNameTextView).text)
        assertEquals(View.VISIBLE, shown.requireView().findViewById<Button>(R.id.installButton).visibility)

        File(storage, "app.apks").writeText("x")
        // A content Uri under this app's own file provider authority, naming app.apks.
        main = openFrom(Uri.parse("content://com.evsarel.installer.xapk.fileprovider/external_files/app.apks"))
        assertEquals(1, TinyApplication.selectedTabIndex)
        shown = main.currentFragment()
        assertTrue(shown is SelectApksFileFragment)
        assertEquals("app.apks", shown.requireView().findViewById<TextView>(R.id.fileNameTextView).text)

        // Registers the provider under that authority, so the Uri below resolves to it.
        Robolectric.setupContentProvider(UnreadableMediaProvider::class.java, "com.whatsapp.provider.media")
        main = openFrom(Uri.parse("content://com.whatsapp.provider.media/item/1"))
        shown = main.currentFragment()
        assertTrue(shown is SelectApksFileFragment)
        // The name alone picks the APKS screen, but with no readable file the install button stays
        // hidden.
        assertEquals(View.GONE, shown.requireView().findViewById<Button>(R.id.installButton).visibility)
    }
}
