/*
 * Maps each supported package archive kind to its lowercase extension string.
 */
package com.evsarel.bundle.model

enum class FileExtension(var extension: String) {
    AAB("aab"),
    APKS("apks"),
    APK("apk"),
    XAPK("xapk"),
    APKM("apkm")
}
