// Stand-in for the permission helper library, which no registry serves: checks the permissions and,
// when some are missing, asks the system for them through the activity's result registry.
package com.nabinbhandari.android.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object Permissions {
    class Options

    private var requests = 0

    /**
     * This stub ignores the rationale and options, unlike the library, which shows the rationale
     * in a dialog before asking.
     */
    fun check(context: Context, permissions: Array<String>, rationale: String?, options: Options?, handler: PermissionHandler) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            handler.onGranted()
            return
        }
        val activity = context as? ComponentActivity
        if (activity == null) {
            handler.onDenied(context, ArrayList(missing))
            return
        }
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "permissions#${requests++}", ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            val denied = missing.filter { result[it] != true }
            if (denied.isEmpty()) handler.onGranted() else handler.onDenied(context, ArrayList(denied))
        }
        launcher.launch(missing.toTypedArray())
    }
}
