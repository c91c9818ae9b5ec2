package app.xapk.install

import t.e.a.c

class ObbPathFilter(root: String) : c {
    override fun a(name: String): String? {
        // Matching paths lose their first 11 characters, the length of "Android/obb".
        return if (name.startsWith("Android/obb")) {
            name.substring(11)
        } else {
            null
        }
    }
}
