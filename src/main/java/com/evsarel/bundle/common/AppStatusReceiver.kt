/*
 * Receives PackageInstaller status broadcasts and forwards each outcome to the listener held in
 * CallbackHolder, with a message taken from InstallErrorMessages. A pending user action starts the
 * system confirmation intent in a new task and also passes it to the listener. Success, blocked,
 * conflict-type and storage statuses reach their matching callbacks. With a null listener every
 * branch does nothing except that startActivity call. Unmatched statuses, such as plain
 * STATUS_FAILURE, produce no callback at all.
 */
package com.evsarel.bundle.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.installer.files.CallbackHolder
import app.installer.files.InstallErrorMessages

class AppStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // A missing package name becomes an empty string, so the listener callbacks always receive
        // a non-null name.
        val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) ?: ""
        // -1 is the fallback when the extra is absent, and it matches neither legacy code checked
        // under ABORTED.
        val legacyStatus = intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", -1)
        // Statuses without an entry get the generic message. A missing status counts as a plain
        // failure: the -1 default would read as STATUS_PENDING_USER_ACTION, which has no intent.
        val errorMessage = InstallErrorMessages.errorMessages[status] ?: "Something Went Wrong!!"

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // If EXTRA_INTENT is absent, the cast of null to Intent throws.
                val userActionIntent =
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) as Intent
                context.startActivity(userActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                CallbackHolder.listener?.launchIntent(userActionIntent)
            }

            PackageInstaller.STATUS_SUCCESS -> {
                CallbackHolder.listener?.onInstallSuccess(packageName)

            }

            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                CallbackHolder.listener?.onError(packageName, errorMessage)
            }

            // Any other legacy code under ABORTED, including the -1 fallback, triggers no
            // callback.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {

                // -115: legacy INSTALL_FAILED_ABORTED
                if (legacyStatus == -115) {
                    CallbackHolder.listener?.dismissDialog()
                // -22: legacy INSTALL_FAILED_VERIFICATION_FAILURE
                } else if (legacyStatus == -22) {
                    CallbackHolder.listener?.onError(
                        packageName,
                        "App Cannot be verified!"
                    )
                }
            }

            // Invalid, conflict and incompatible statuses all go to onInstallConflict rather than
            // onError, each with its mapped message.
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                CallbackHolder.listener?.onInstallConflict(
                    packageName, errorMessage
                )
            }

            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                CallbackHolder.listener?.onError(
                    packageName, errorMessage
                )
            }
        }
    }

}
