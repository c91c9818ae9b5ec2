/*
 * Strips the 11-character prefix Android/obb from matching entries, so Android/obb/x.obb maps to
 * /x.obb; other entries map to null.
 */
package app.xapk.install

import org.zeroturnaround.zip.NameMapper

class ObbPathFilter(root: String) : NameMapper {
    override fun map(name: String): String? {
        return if (name.startsWith("Android/obb")) {
            name.substring(11)
        } else {
            null
        }
    }
}
