package app.xapk.install

import t.e.a.c

object ApkNameFilter : c {
    override fun a(name: String): String? {
        // Only names ending in ".apk" pass unchanged; everything else maps to null.
        return if (name.endsWith(".apk")) {
            name
        } else {
            null
        }
    }
}
