package app.apk.util

import com.google.android.material.tabs.TabLayout

class TabUpdateListener(private val callback: () -> Unit) :
    TabLayout.d {

    override fun a(tab: TabLayout.g) {

    }

    override fun b(tab: TabLayout.g) {

    }

    /**
     * Only c runs the callback, while a and b are ignored.
     */
    override fun c(tab: TabLayout.g) {
        callback()
    }

}
