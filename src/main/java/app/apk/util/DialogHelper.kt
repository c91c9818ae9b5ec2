package app.apk.util

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.apk.hash.hexDigest
import com.evsarel.installer.xapk.R
import java.io.File
import java.security.MessageDigest
import n.s.o_2

internal fun File.getApkAppIcon(manager: PackageManager): Bitmap? {
    return try {
        val info = manager.getPackageArchiveInfo(path, 0)
        // The archive info has no source paths, so both are pointed at this file so that loadIcon
        // can read the icon from it.
        info?.applicationInfo?.sourceDir = path
        info?.applicationInfo?.publicSourceDir = path
        val icon = info?.applicationInfo?.loadIcon(manager)
        // renders the drawable to a bitmap at its intrinsic size
        return icon?.let { n.i.b.c.S(it, 0, 0, null, 7) }
    } catch (e: Exception) {
        null
    }
}

internal fun createInstallIntent(file: File, newTask: Boolean, context: Context): Intent {
    var intent = Intent(Intent.ACTION_VIEW)
    // Below Android N the plain file URI is used and no grant flag is set on the intent.
    val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        @Suppress("DEPRECATION")
        Uri.fromFile(file)
    } else {
        FileProvider.a(context, "com.evsarel.installer.xapk.fileprovider").b(file)
            .also { intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION }
    }
    // The read grant goes to this app's own package.
    context.grantUriPermission(
        context.packageName,
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
    intent.setDataAndType(uri, "application/vnd.android.package-archive")

    if (newTask) {
        // addFlags keeps the read grant set above, which a plain assignment here would drop.
        intent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return intent
}

internal fun PackageInfo.getSignature(): DeviceSignature? {
    val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Only the first signer is hashed, from apkContentsSigners or signingCertificateHistory.
        if (this.signingInfo.hasMultipleSigners()) {
            this.signingInfo.apkContentsSigners[0]
        } else {
            this.signingInfo.signingCertificateHistory[0]
        }
    } else {
        @Suppress("DEPRECATION")
        this.signatures[0]
    }

    // The hash is the SHA-1 hex of the certificate bytes, and null is returned if hashing throws.
    val deviceSignature = DeviceSignature();
    var hash: String? = null;
    signature.toByteArray().apply {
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

internal val File.sizeInKb: Double
    get() {
        // A missing file counts as 0.0, and 2048 bytes gives 2.0.
        return if (exists()) length().toDouble().div(1024) else 0.0
    }

/**
 * Navigation errors are printed and swallowed, so callers get no signal of failure.
 */
fun Fragment.navigate(destinationId: Int, extraInfo: Bundle = Bundle()) = try {
    NavHostFragment.F0(this).e(
        destinationId, extraInfo, o_2(
            false,
            -1,
            false,
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )
    )
} catch (e: Exception) {
    e.printStackTrace()
}


/**
 * Exactly one of the two callbacks runs, chosen by the result reported for WRITE_EXTERNAL_STORAGE.
 */
fun Context.requestStoragePermission(onGranted: () -> Unit, onDenied: () -> Unit) {
    f.i.a.a.b.a(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), null, null, object : f.i.a.a.a {
        override fun b() {
            onGranted()
        }

        override fun a(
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
    // No dialog is built unless J() holds and t() is non-null.
    if (!J() || t() == null) {
        return
    }
    val builder = f.g.b.c.o.b(u0())
    // title, message and positive button go straight into the builder's alert params
    val params = builder.a_4
    params.d = params.a.getText(titleRes)
    params.f = D().getString(messageRes)
    params.g = D().getString(positiveTextRes)
    params.h = DialogInterface.OnClickListener { _, _ -> positiveAction() }
    builder.c(
        D().getString(negativeTextRes),
        DialogInterface.OnClickListener { _, _ -> negativeAction() }
    )
    builder.b()
}

internal fun File.sizeStrInMb(digits: Int): String {
    // With digits 2, 1572864 bytes is 1536 KB and formats as "1.50", using the default locale's
    // decimal separator.
    return "%.${digits}f".format(sizeInKb.div(1024))
}
