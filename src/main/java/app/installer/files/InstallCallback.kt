package app.installer.files

import android.content.Intent

/**
 * Receives dialog, message, intent and package lifecycle events from the install flow.
 */
interface InstallCallback {
    fun dismissDialog()
    fun showMessage(message: String)
    fun launchIntent(intent: Intent)
    fun onPackageInstalled(packageName: String, statusMessage: String)
    fun onPackageUpdated(packageName: String, statusMessage: String)
    fun onPackageRemoved(packageName: String, statusMessage: String)
}
