/*
 * Exercises the file scan screens. Files are created under the emulated external storage, a
 * dashboard tab and its first row start a scan, and scan waits until refreshing stops and either
 * the list has an adapter or the status text starts with "No". The tests then check which files
 * are listed, their order under both sort choices, a pull to refresh, opening an item and the
 * denied permission path. Tab indexes follow the dashboard's tab order, so 0 is aab, 2 is xapk and
 * 3 is apk.
 */
package com.evsarel.bundle

import android.Manifest
import android.os.Environment
import android.widget.TextSwitcher
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.installer.BaseScanFragment
import com.evsarel.bundle.apk.SelectApkFileFragment
import com.evsarel.bundle.xapk.SelectXapkFileFragment
import com.evsarel.installer.xapk.R
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val storage: File get() = Environment.getExternalStorageDirectory()

    /**
     * setLength gives the file a size of kb times 1024 bytes without writing content; modified is
     * epoch milliseconds, which the list sorts by and formats.
     */
    private fun file(path: String, kb: Long, modified: Long) = File(storage, path).apply {
        parentFile!!.mkdirs()
        RandomAccessFile(this, "rw").use { it.setLength(kb * 1024) }
        setLastModified(modified)
    }

    private fun scan(tab: Int): Pair<MainActivity, BaseScanFragment> {
        // Granted before launch so the row click starts the scan instead of asking for storage
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = launchMain()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        main.findViewById<View>(R.id.optionOneLayout).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val fragment = main.currentFragment() as BaseScanFragment
        // fragment.view is read null-safely because the condition can run before the view exists.
        waitUntil { fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing == false &&
            (fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter != null ||
                fragment.requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).shownText.startsWith("No")) }
        return main to fragment
    }

    private fun names(fragment: BaseScanFragment) = fragment.adapter.fileItems.map { it.name }

    @Test
    fun xapkScanListsSortsRefreshesAndOpensTheSelectScreen() {
        // Of four files only old.xapk and sub/new.xapk are expected: the one under Android/obb and
        // the .txt are left out, and the newer file comes first.
        file("old.xapk", 8, 1_000_000_000_000)
        file("sub/new.xapk", 2, 1_600_000_000_000)
        file("Android/obb/hidden.xapk", 1, 1_700_000_000_000)
        file("notes.txt", 1, 1_700_000_000_000)
        val (main, fragment) = scan(2)
        assertEquals(listOf("new.xapk", "old.xapk"), names(fragment))
        val first = fragment.adapter.fileItems[0]
        assertEquals(File(storage, "sub/new.xapk").canonicalPath, first.path)
        // 2 KB is 2048 bytes, about 0.002 MB, which shows as "0.0 Mb".
        assertEquals("0.0 Mb", first.formattedSizeInMb)
        // 1_600_000_000_000 ms falls on 13 Sep 2020 in UTC.
        assertEquals("13 Sep 2020", first.lastModifiedFormattedDate)

        // Sort dialog row 1 puts the oldest first, and row 0 goes back to newest first.
        fragment.requireView().findViewById<View>(R.id.imageViewSort).performClick()
        clickDialogItem(1)
        assertEquals(listOf("old.xapk", "new.xapk"), names(fragment))
        fragment.requireView().findViewById<View>(R.id.imageViewSort).performClick()
        clickDialogItem(0)
        assertEquals(listOf("new.xapk", "old.xapk"), names(fragment))

        // At 1_650_000_000_000 this file is the newest of the three, so it leads the list after
        // the refresh.
        file("third.xapk", 1, 1_650_000_000_000)
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(waitUntil { fragment.adapter.fileItems.size == 3 })
        assertEquals("third.xapk", names(fragment)[0])

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the list creates its view holders; position 1 is now new.xapk,
        // because third.xapk is first.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val select = main.currentFragment() as SelectXapkFileFragment
        assertEquals("new.xapk", select.requireView().findViewById<android.widget.TextView>(R.id.fileNameTextView).text)

        // Back returns to the scan screen with all three items still listed.
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(3, (main.currentFragment() as BaseScanFragment).adapter.fileItems.size)
    }

    @Test
    fun apkScanShowsIconsAndDropsSplitApks() {
        // splitRequired true marks the base of a split app, which the list drops; null leaves out
        // the meta-data, and that file is kept. The names are sorted because their order is not
        // under test here.
        makeApk(File(storage, "apps/plain.apk"), "com.example.plain")
        makeApk(File(storage, "apps/base.apk"), "com.example.split", splitRequired = true)
        makeApk(File(storage, "apps/bare.apk"), "com.example.bare", splitRequired = null)
        val (main, fragment) = scan(3)
        assertEquals(listOf("bare.apk", "plain.apk"), names(fragment).sorted())
        // The icon is loaded from the real APK file.
        assertNotNull(fragment.adapter.fileItems[0].drawable)

        // Calls the adapter's click handler directly instead of laying out a row.
        fragment.adapter.onItemClick(fragment.adapter.fileItems[0])
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment() is SelectApkFileFragment)
    }

    @Test
    fun noMatchShowsNoResultsAndDeniedPermissionShowsAToast() {
        // Tab 0 scans for aab files, and none exist, so the status shows "No Results found!!".
        val (main, fragment) = scan(0)
        assertEquals("No Results found!!", fragment.requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).shownText)

        // With permission denied, a second click makes the activity ask; answering -1, which is
        // PERMISSION_DENIED, gives the toast and no scan screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.optionOneLayout).performClick()
        val request = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Storage Permission Required To Scan", ShadowToast.getTextOfLatestToast())
        assertNull(main.currentFragment() as? BaseScanFragment)
    }
}
