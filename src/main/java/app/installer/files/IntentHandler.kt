/*
 * A single-method interface, usable as a lambda, that takes an Intent to handle.
 */
package app.installer.files

import android.content.Intent

fun interface IntentHandler {
    fun handleIntent(intent: Intent)
}
