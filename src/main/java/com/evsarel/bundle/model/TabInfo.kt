/*
 * Defines one tab per archive kind plus a "more" tab. Each tab carries a title string resource, a
 * FileExtension and four icon-and-label options. The archive tabs use the scan, select, pro and
 * setting options. The "more" tab instead offers appearance, share, support and credits, and names
 * AAB only because the extension field is required. Helper maps an extension back to its tab.
 */
package com.evsarel.bundle.model

import com.evsarel.installer.xapk.R

enum class TabInfo(
    var title: Int,
    val extension: FileExtension,
    val option1: Option,
    val option2: Option,
    val option3: Option,
    val option4: Option
) {
    /**
     * The AAB and APKS tabs use the small quality icon for their pro entry, while the other
     * archive tabs use ic_pro.
     */
    AAB_TAB(
        R.string.label_aab, FileExtension.AAB,
        Option(R.drawable.ic_search_flat, R.string.scan_aab),
        Option(R.drawable.ic_select_file_2, R.string.select_aab),
        Option(R.drawable.ic_quality_small, R.string.pro),
        Option(R.drawable.ic_setting, R.string.setting)

    ),
    APKS_TAB(
        R.string.label_apks, FileExtension.APKS,
        Option(R.drawable.ic_search_flat, R.string.scan_apks),
        Option(R.drawable.ic_select_file_2, R.string.select_apks),
        Option(R.drawable.ic_quality_small, R.string.pro),
        Option(R.drawable.ic_setting, R.string.setting)
    ),
    XAPK_TAB(
        R.string.label_xapk, FileExtension.XAPK,
        Option(R.drawable.ic_search_flat, R.string.scan_xapk),
        Option(R.drawable.ic_select_file_2, R.string.select_xapk),
        Option(R.drawable.ic_pro, R.string.pro),
        Option(R.drawable.ic_setting, R.string.setting)
    ),
    APK_TAB(
        R.string.label_apk, FileExtension.APK,
        Option(R.drawable.ic_search_flat, R.string.scan_apk),
        Option(R.drawable.ic_select_file_2, R.string.select_apk),
        Option(R.drawable.ic_pro, R.string.pro),
        Option(R.drawable.ic_setting, R.string.setting)
    ),
    APKM_TAB(
        R.string.label_apkm, FileExtension.APKM,
        Option(R.drawable.ic_search_flat, R.string.scan_apkm),
        Option(R.drawable.ic_select_file_2, R.string.select_apkm),
        Option(R.drawable.ic_pro, R.string.pro),
        Option(R.drawable.ic_setting, R.string.setting)
    ),
    OPTION_TAB(
        R.string.label_more, FileExtension.AAB, //This is just a dummy extension, for adding options tab
        Option(R.drawable.ic_theme, R.string.label_appear),
        Option(R.drawable.ic_share, R.string.label_share),
        Option(R.drawable.ic_support, R.string.label_support),
        Option(R.drawable.ic_credits, R.string.label_credits)
    );

    object Helper {
        /**
         * AAB and APKM reach the else branch, so for example getTabInfo(APKM) returns null. No
         * extension maps to OPTION_TAB.
         */
        fun getTabInfo(extension: FileExtension): TabInfo? {
            return when (extension) {
                FileExtension.APKS -> APKS_TAB
                FileExtension.APK -> APK_TAB
                FileExtension.XAPK -> XAPK_TAB
                else -> null
            }
        }
    }
}
