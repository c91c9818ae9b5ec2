/*
 * Runs the dashboard, where the user picks a package type on a tab and opens a scan, file-pick,
 * pro or settings screen for it. onViewCreated builds the tabs and click handlers and picks a tab
 * from the launch Uri's file ending. onResume runs next: it may force a tab from remote config and
 * hide the tab bar, then refresh the labels through updateTabUi. If the activity was opened with a
 * Uri, onResume also stores the file in navArgs and clicks option two. navArgs is the one Bundle
 * that every navigation from here carries.
 */
package com.evsarel.bundle.dashboard

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.Toast
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import app.xapk.config.Defaults
import app.installer.files.InstallerActionListener
import app.installer.files.resolveContentFile
import app.apk.util.TabUpdateListener
import app.apk.util.navigate
import app.apk.util.requestStoragePermission
import app.apk.util.toFileItem
import com.google.android.material.tabs.TabLayout
import com.evsarel.bundle.MainActivity
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.model.FileExtension
import com.evsarel.bundle.model.TabInfo
import com.evsarel.installer.xapk.R
import io.paperdb.Paper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

@SuppressLint("SetTextI18n")
open class DashBoardFragment : Fragment(R.layout.fragment_dash_board), InstallerActionListener {

    /**
     * Each getter looks the view up again on every access, and requireView() throws outside the
     * view lifecycle, so these may only be read between onViewCreated and onDestroyView.
     */
    private val tabLayout: TabLayout get() = requireView().findViewById(R.id.tabLayout)
    private val header: View get() = requireView().findViewById(R.id.header)
    private val optionOneLayout: View get() = requireView().findViewById(R.id.optionOneLayout)
    private val optionTwoLayout: View get() = requireView().findViewById(R.id.optionTwoLayout)
    private val optionThreeLayout: View get() = requireView().findViewById(R.id.optionThreeLayout)
    private val optionFourLayout: View get() = requireView().findViewById(R.id.optionFourLayout)

    /**
     * Tab positions are mapped back with TabInfo.values()[position], so this list must keep
     * TabInfo's declaration order or the shown label and the selected tab will disagree.
     */
    private val tabs = arrayListOf(
        TabInfo.AAB_TAB,
        TabInfo.APKS_TAB,
        TabInfo.XAPK_TAB,
        TabInfo.APK_TAB,
        TabInfo.APKM_TAB,
    )

    /**
     * Starts at the first enum entry and is overwritten by updateTabUi whenever the tab changes.
     */
    protected var selectedTab = TabInfo.values()[0]
    /**
     * Shared arguments passed to every navigate call, so FILE_DATA set by addFileItemFromPath
     * reaches whichever screen opens next.
     */
    private var navArgs = Bundle()

    fun addFileItemFromPath(path: String) {
        // The !! throws if the fragment is not attached, so this must run while an activity is
        // present.
        val fileInfo = path.toFileItem(activity?.packageManager!!)
        navArgs.putParcelable("FILE_DATA", fileInfo)
    }

    // Test Lab devices always count as pro; otherwise a non-empty override wins over the stored flag.
    private fun getProVersion(): String {
        // Boolean.valueOf gives true only for a case-insensitive "true", so a missing setting
        // (null) counts as false.
        val isTestDevice = java.lang.Boolean.valueOf(
            Settings.System.getString(
                TinyApplication.getInstance().contentResolver,
                "firebase.test.lab"
            )
        )
        return if (isTestDevice) {
            "true"
        } else if (Defaults.value.isEmpty()) {
            Paper.book().read("IS_PRO", false).toString()
        } else {
            // Callers test the result with toBoolean(), so any override text other than "true" in
            // any case acts as not pro.
            Defaults.value
        }
    }

    // Copies the content behind the uri into the app's folder on external storage.
    // Gives null when the copy fails.
    private fun getFilePathFromURI(context: Context, contentUri: Uri?, fileName: String?): String? {
        // Only the last folder is created by mkdir(), and the file keeps only the last path part
        // of fileName, so a name like "a/b.xapk" is copied as "b.xapk".
        val copyDirectory = Environment.getExternalStorageDirectory().toString() + "/Universal Installer/"
        File(copyDirectory).mkdir()
        if (!TextUtils.isEmpty(fileName)) {
            val copyFile = File(copyDirectory, File(fileName!!).name)
            try {
                val inputStream = context.contentResolver.openInputStream(contentUri!!)
                if (inputStream != null) {
                    val outputStream = FileOutputStream(copyFile)
                    try {
                        val buffer = ByteArray(4096)
                        while (true) {
                            val read = inputStream.read(buffer)
                            // InputStream.read gives -1 at end of stream, which ends the loop;
                            // each pass writes only the `read` bytes actually filled.
                            if (read <= -1) {
                                break
                            }
                            outputStream.write(buffer, 0, read)
                        }
                    } finally {
                        // Both streams are closed here even when a read or write throws, before
                        // the catch below turns the error into a null result.
                        inputStream.close()
                        outputStream.close()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            return copyFile.absolutePath
        }
        // Reached when fileName is null or empty, so no copy is tried.
        return null
    }

    protected open fun updateTabUi() {
        // Stores the position on the application object so it survives this fragment;
        // onViewCreated reads it back when it reselects a tab.
        TinyApplication.selectedTabIndex = tabLayout.selectedTabPosition
        selectedTab = TabInfo.values()[tabLayout.selectedTabPosition]
        // With the tab bar hidden by remote config in onResume, the header shows the home label
        // instead of the tab title.
        header.findViewById<TextSwitcher>(R.id.textSwitcher).setText(
            if (tabLayout.visibility == View.VISIBLE) {
                getString(selectedTab.title)
            } else {
                getString(R.string.label_home)
            }
        )
        optionOneLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(getString(selectedTab.option1.stringRes))
        optionTwoLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(getString(selectedTab.option2.stringRes))
        // Pro users see a fixed pro label on a gold background in place of the tab's third option;
        // the click handler for option three follows the same flag.
        if (!getProVersion().toBoolean()) {
            optionThreeLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
                .setText(getString(selectedTab.option3.stringRes))
            optionThreeLayout.setBackgroundResource(R.drawable.transparent_background)
        } else {
            optionThreeLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
                .setText(getString(R.string.pro_version))
            optionThreeLayout.setBackgroundResource(R.drawable.transparent_background_gold)
        }
        optionFourLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(getString(selectedTab.option4.stringRes))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("SdCardPath", "SetTextI18n")
    override fun onResume() {
        super.onResume()

        (activity as? MainActivity)?.setLogoAndAdVisible(getProVersion().toBoolean())

        // A matching config id pins one package type: it selects that tab by its position in
        // `tabs` (AAB 0, APKS 1, XAPK 2, APK 3, APKM 4) and hides the bar so it cannot be changed;
        // with no match the user's tab stays.
        val configId = TinyApplication.getRemoteConfig().id
        if (configId == FileExtension.AAB.extension) {
            tabLayout.getTabAt(0)?.select()
            tabLayout.visibility = View.GONE
        } else if (configId == FileExtension.APK.extension) {
            tabLayout.getTabAt(3)?.select()
            tabLayout.visibility = View.GONE
        } else if (configId == FileExtension.XAPK.extension) {
            tabLayout.getTabAt(2)?.select()
            tabLayout.visibility = View.GONE
        } else if (configId == FileExtension.APKS.extension) {
            tabLayout.getTabAt(1)?.select()
            tabLayout.visibility = View.GONE
        } else if (configId == FileExtension.APKM.extension) {
            tabLayout.getTabAt(4)?.select()
            tabLayout.visibility = View.GONE
        }
        // Called directly because selecting the tab that is already selected may not reach the tab
        // listener, and the pro flag may have changed while paused.
        updateTabUi()

        activity?.intent?.data?.path?.let {
            if (it.isNotEmpty()) {
                if (activity?.intent?.data!!.authority == "com.whatsapp.provider.media") {
                    // Content from this provider has no usable file path, so it is copied to
                    // external storage first and the copy's path is used.
                    val file = resolveContentFile(requireContext(), activity?.intent?.data)
                    if (file != null) {
                        val newPath =
                            getFilePathFromURI(
                                requireContext(),
                                activity?.intent?.data,
                                file.name
                            )
                        // If the copy fails, navArgs keeps no FILE_DATA, and the click below still
                        // opens the picker without a file.
                        newPath?.let { addFileItemFromPath(it) }
                    }
                } else {
                    // A file Uri holds the path itself; a FileProvider Uri holds it below external_files.
                    val path = if (activity?.intent?.data?.scheme == "file") it else
                        Environment.getExternalStorageDirectory()
                            .toString() + activity?.intent!!.data!!.path!!.substringAfter("/external_files")
                    // For example a path of "/external_files/Download/app.xapk" becomes the
                    // storage root plus "/Download/app.xapk"; with no "/external_files" part,
                    // substringAfter keeps the whole path.
                    addFileItemFromPath(path)
                }
                // Must follow addFileItemFromPath so the picker for the selected tab receives
                // FILE_DATA in navArgs.
                optionTwoLayout.performClick()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh Bundle on each view creation drops file data left from an earlier view.
        navArgs = Bundle()

        // Local to this view, so the two-press exit resets whenever the view is recreated.
        var doubleBackToExitPressedOnce = false

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (doubleBackToExitPressedOnce) {
                activity?.finish()
                return@addCallback
            }

            doubleBackToExitPressedOnce = true
            Toast.makeText(context, "Press again to exit", Toast.LENGTH_SHORT).show()
            // A second press within 2000 ms finishes the activity; after that delay one press only
            // shows the toast again.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        }


        // Adds one blank tab per entry, then the next loop labels each by position with its
        // extension text.
        tabs.forEach {
            tabLayout.addTab(tabLayout.newTab())
        }
        tabs.forEachIndexed { index, tabInfo ->
            tabLayout.getTabAt(index)?.text = tabInfo.extension.extension
        }

        optionOneLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_search_flat)
        optionTwoLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_select_file_2)
        optionThreeLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_pro_small)
        optionFourLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_setting)


        // Every tab change refreshes the header and option labels and updates selectedTab, which
        // the click handlers below read.
        tabLayout.addOnTabSelectedListener(TabUpdateListener {
            updateTabUi()
        })

        optionOneLayout.setOnClickListener {
            // Navigation runs only once storage permission is granted; otherwise only the toast
            // shows.
            context?.requestStoragePermission({
                // The shared file list is emptied before any scan screen opens.
                TinyApplication.getInstance().setFileItems(arrayListOf())
                when (selectedTab) {
                    TabInfo.AAB_TAB -> {
                        navigate(R.id.action_dashBoardFragment2_to_aabScanFragment)
                    }
                    TabInfo.APK_TAB -> {
                        navigate(R.id.action_dashBoardFragment2_to_apkScanFragment)
                    }
                    TabInfo.APKM_TAB -> {
                        navigate(R.id.action_dashBoardFragment2_to_apkmScanFragment)
                    }
                    TabInfo.XAPK_TAB -> {
                        navigate(R.id.action_dashBoardFragment2_to_xapkScanFragment)
                    }
                    TabInfo.APKS_TAB -> {
                        navigate(R.id.action_dashBoardFragment2_to_apksScanFragment)
                    }
                    else -> {}
                }
            }, {
                Toast.makeText(context, "Storage Permission Required To Scan", Toast.LENGTH_SHORT)
                    .show()
            })
        }
        optionTwoLayout.setOnClickListener {
            // The shared file list is also emptied before a picker opens, and navArgs may carry a
            // file from the launch Uri.
            TinyApplication.getInstance().setFileItems(arrayListOf())
            when (selectedTab) {
                TabInfo.AAB_TAB -> {
                    navigate(
                        R.id.action_dashBoardFragment2_to_selectAabFileFragment,
                        navArgs
                    )
                }
                TabInfo.APK_TAB -> {
                    navigate(
                        R.id.action_dashBoardFragment2_to_selectApkFileFragment,
                        navArgs
                    )
                }
                TabInfo.APKM_TAB -> {
                    navigate(
                        R.id.action_dashBoardFragment2_to_selectApkmFileFragment,
                        navArgs
                    )
                }
                TabInfo.XAPK_TAB -> {
                    navigate(
                        R.id.action_dashBoardFragment2_to_selectXapkFileFragment,
                        navArgs
                    )
                }
                TabInfo.APKS_TAB -> {
                    navigate(
                        R.id.action_dashBoardFragment2_to_selectApksFileFragment,
                        navArgs
                    )
                }
                else -> {}
            }
        }
        optionFourLayout.setOnClickListener {
            navigate(
                R.id.action_dashBoardFragment2_to_optionFragment,
                navArgs
            )
        }
        optionThreeLayout.setOnClickListener {
            // The flag is read again on each click, so the target follows the current pro state,
            // not the one from the last label refresh.
            if (getProVersion().toBoolean()) {
                navigate(
                    R.id.action_dashBoardFragment2_to_proFragment,
                    navArgs
                )
            } else {
                navigate(
                    R.id.action_dashBoardFragment2_to_getProFragment,
                    navArgs
                )
            }
        }

        activity?.intent?.data?.path?.let {
            if (it.isNotEmpty()) {
                // For the media provider the name of the resolved file replaces the Uri path, as
                // that path may lack the real file ending.
                var path = activity?.intent?.data?.path ?: ""
                if (activity?.intent?.data?.authority == "com.whatsapp.provider.media") {
                    resolveContentFile(requireContext(), activity?.intent?.data)?.let { file ->
                        path = file.name
                    }
                }
                // "apks" and "xapk" are tested before "apk" only by order of the checks; "apkm"
                // does not end in "apk", so it still reaches its own case.
                if (path.endsWith("aab")) {
                    TinyApplication.selectedTabIndex = 0
                } else if (path.endsWith("apks")) {
                    TinyApplication.selectedTabIndex = 1
                } else if (path.endsWith("xapk")) {
                    TinyApplication.selectedTabIndex = 2
                } else if (path.endsWith("apk")) {
                    TinyApplication.selectedTabIndex = 3
                } else if (path.endsWith("apkm")) {
                    TinyApplication.selectedTabIndex = 4
                }
            }
        }
        // The index comes from the ending above or from the last updateTabUi; selecting it
        // refreshes the labels, and onResume may still replace this tab from remote config.
        tabLayout.selectTab(tabLayout.getTabAt(TinyApplication.selectedTabIndex), true)
    }

    override fun onConfirm() {
    }

    override fun onCancel() {
    }

}
