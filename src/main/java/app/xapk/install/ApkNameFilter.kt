/*
 * A zip name mapper that keeps entries ending in .apk unchanged and maps the rest to null.
 */
package app.xapk.install

import org.zeroturnaround.zip.NameMapper

object ApkNameFilter : NameMapper {
    override fun map(name: String): String? {
        return if (name.endsWith(".apk")) {
            name
        } else {
            null
        }
    }
}
