/*
 * Builds a new ApiPlaceholder for each call, for use as a lazy initializer.
 */
package app.installer.aab

import app.xapk.network.ApiPlaceholder

object InstallerStateFactory : () -> ApiPlaceholder {
    override fun invoke(): ApiPlaceholder = ApiPlaceholder()
}
