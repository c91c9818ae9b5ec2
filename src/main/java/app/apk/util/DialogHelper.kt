/*
 * Gathers file, package and UI helpers for an APK installer. A path becomes a list entry with its
 * size, date and, for .apk files, the icon read from the archive. The archive goes to the system
 * installer through an ACTION_VIEW intent. A package's signing certificate becomes a SHA1 hex
 * digest wrapped in DeviceSignature. Fragment and context extensions navigate, request storage
 * permission and show Material dialogs that call back into caller lambdas.
 */
package app.apk.util

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import app.apk.hash.hexDigest
import com.evsarel.installer.xapk.R
import java.io.File
import java.security.MessageDigest
import com.evsarel.bundle.model.FileItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import androidx.core.graphics.drawable.toBitmap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun File.getApkAppIcon(manager: PackageManager): Bitmap? {
    return try {
        // loadIcon reads resources through the source paths, so both are pointed at the archive
        // file itself before the icon is loaded.
        val info = manager.getPackageArchiveInfo(path, 0)
        info?.applicationInfo?.sourceDir = path
        info?.applicationInfo?.publicSourceDir = path
        val icon = info?.applicationInfo?.loadIcon(manager)
        // renders the drawable to a bitmap at its intrinsic size
        return icon?.let { it.toBitmap() }
    } catch (e: Exception) {
        // Any failure while parsing the archive or rendering its icon yields null instead of an
        // exception.
        null
    }
}

/** Whether the app's meta-data marks it as needing split APKs; no meta-data means it does not. */
internal fun ApplicationInfo.isSplitRequired(): Boolean =
    metaData?.getBoolean("com.android.vending.splits.required", false) ?: false

internal fun createInstallIntent(file: File, newTask: Boolean, context: Context): Intent {
    var intent = Intent(Intent.ACTION_VIEW)
    val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        @Suppress("DEPRECATION")
        Uri.fromFile(file)
    } else {
        FileProvider.getUriForFile(context, "com.evsarel.installer.xapk.fileprovider", file)
            .also { intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION }
    }
    // The read grant is given to this app's own package name for the same URI.
    context.grantUriPermission(
        context.packageName,
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
    intent.setDataAndType(uri, "application/vnd.android.package-archive")

    if (newTask) {
        intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return intent
}

/**
 * On P and later, a multi-signer package uses its first content signer and otherwise the first
 * entry of its certificate history; older versions use the first legacy signature.
 */
internal fun PackageInfo.getSignature(): DeviceSignature? {
    val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (this.signingInfo.hasMultipleSigners()) {
            this.signingInfo.apkContentsSigners[0]
        } else {
            this.signingInfo.signingCertificateHistory[0]
        }
    } else {
        @Suppress("DEPRECATION")
        this.signatures[0]
    }

    val deviceSignature = DeviceSignature();
    var hash: String? = null;
    signature.toByteArray().apply {
        // A failed digest prints the trace, leaves hash null, and makes the function return null
        // rather than a wrapper without a hash.
        hash = try {
            val digest = MessageDigest.getInstance("SHA1")
            digest.update(this)
            digest.hexDigest()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        deviceSignature.hash = hash
    };
    return if (hash == null) null else deviceSignature
}

/**
 * A missing file reads as 0.0; for example, 1536 bytes gives 1.5.
 */
internal val File.sizeInKb: Double
    get() {
        return if (exists()) length().toDouble().div(1024) else 0.0
    }

/**
 * Any exception from finding the NavController or navigating is printed and swallowed, so callers
 * never see a navigation failure.
 */
fun Fragment.navigate(destinationId: Int, extraInfo: Bundle = Bundle()) = try {
    NavHostFragment.findNavController(this).navigate(
        destinationId, extraInfo, NavOptions.Builder()
            .setLaunchSingleTop(false)
            .setPopUpTo(-1, false)
            .setEnterAnim(R.anim.slide_in_right)
            .setExitAnim(R.anim.slide_out_left)
            .setPopEnterAnim(R.anim.slide_in_left)
            .setPopExitAnim(R.anim.slide_out_right)
            .build()
    )
} catch (e: Exception) {
    e.printStackTrace()
}


/**
 * The denied-permission list is dropped; the caller only learns that the request was denied.
 */
fun Context.requestStoragePermission(onGranted: () -> Unit, onDenied: () -> Unit) {
    Permissions.check(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), null, null, object : PermissionHandler() {
        override fun onGranted() {
            onGranted()
        }

        override fun onDenied(
            context: Context,
            deniedPermissions: ArrayList<String>
        ) {
            onDenied()
        }
    })
}

fun Fragment.showDialog(
    @StringRes
    messageRes: Int,
    @StringRes
    positiveTextRes: Int = R.string.lbl_ok,
    positiveAction: () -> Unit = {},
    @StringRes
    negativeTextRes: Int = R.string.lbl_cancel,
    negativeAction: () -> Unit = {},
    @StringRes
    titleRes: Int = R.string.dialog_empty_title
) {
    // No dialog is built unless the fragment is added and has a context.
    if (!isAdded || context == null) {
        return
    }
    val builder = MaterialAlertDialogBuilder(requireContext())
    // title, message and positive button
    builder.setTitle(builder.context.getText(titleRes))
    builder.setMessage(resources.getString(messageRes))
    builder.setPositiveButton(
        resources.getString(positiveTextRes),
        DialogInterface.OnClickListener { _, _ -> positiveAction() }
    )
    builder.setNegativeButton(
        resources.getString(negativeTextRes),
        DialogInterface.OnClickListener { _, _ -> negativeAction() }
    )
    builder.show()
}

/**
 * Formats the size in MB with the given number of decimals, so 3,145,728 bytes with digits 1 gives
 * 3.0; the default locale picks the decimal separator.
 */
internal fun File.sizeStrInMb(digits: Int): String {
    return "%.${digits}f".format(sizeInKb.div(1024))
}

/**
 * Offers to pick a file or to open the setting that allows installs from unknown sources.
 */
fun showChoiceDialog(context: Context, onPickFile: () -> Unit, onOpenSettings: () -> Unit) {
    // Item index 0 picks a file, and any other index opens the settings.
    MaterialAlertDialogBuilder(context)
        .setItems(arrayOf("Select a file", "Allow installs from unknown sources")) { _, which ->
            if (which == 0) onPickFile() else onOpenSettings()
        }
        .show()
}

/**
 * Treats the receiver as a path. The size is stored as whole KB by integer division, so 1500 bytes
 * gives 1, and also as a one-decimal MB string. Only a lowercase apk extension gets an icon, and
 * the date uses English month names.
 */
fun String.toFileItem(manager: PackageManager): FileItem {
    val file = File(this)
    return FileItem(
        file.name,
        file.length() / 1024,
        "${file.sizeStrInMb(1)} Mb",
        file.canonicalPath,
        if (file.extension == "apk") file.getApkAppIcon(manager) else null,
        file.lastModified(),
        SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(file.lastModified()))
    )
}
