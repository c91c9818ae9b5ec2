// Stand-in for the permission helper library, which no registry serves: the callbacks of Permissions.check.
package com.nabinbhandari.android.permissions

import android.content.Context

abstract class PermissionHandler {
    abstract fun onGranted()

    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {}
}
