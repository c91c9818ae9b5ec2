package app.apk.util

import com.google.android.material.tabs.TabLayout

class TabUpdateListener(private val callback: () -> Unit) :
    TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    /**
     * Only onTabSelected runs the callback; unselect and reselect are ignored.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        callback()
    }

}
