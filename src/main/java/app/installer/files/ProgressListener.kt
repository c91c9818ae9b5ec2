/*
 * Receives a progress value together with a flag that marks completion.
 */
package app.installer.files

interface ProgressListener {
    fun onProgress(progress: Int,done: Boolean)

}
