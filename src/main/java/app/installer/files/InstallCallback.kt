/*
 * Receives install outcomes keyed by package name, covering success, errors, conflicts and status
 * text, plus intents to launch and dialog dismissal.
 */
package app.installer.files

import android.content.Intent

interface InstallCallback {
    fun dismissDialog()
    fun onInstallSuccess(packageName: String)
    fun launchIntent(intent: Intent)
    fun onError(packageName: String, statusMessage: String)
    fun onInstallConflict(packageName: String, statusMessage: String)
    fun onStatusMessage(packageName: String, statusMessage: String)
}
