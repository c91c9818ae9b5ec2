/*
 * Holds shared, mutable references to the current install, dialog and intent listeners.
 */
package app.installer.files

object CallbackHolder {
    var listener: InstallCallback? = null
    var dialogListener : InstallerActionListener? = null
    var intentHandler: IntentHandler? = null
}
