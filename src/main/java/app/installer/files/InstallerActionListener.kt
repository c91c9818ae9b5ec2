/*
 * Receives confirm and cancel choices from an installer prompt.
 */
package app.installer.files

interface InstallerActionListener {
    fun onConfirm()
    fun onCancel()
}
