/*
 * Maps PackageInstaller failure status codes to fixed English messages for display. The map holds
 * seven failure codes, so a lookup for any other status, such as STATUS_SUCCESS or
 * STATUS_PENDING_USER_ACTION, returns null and callers need their own fallback.
 */
package app.installer.files

import android.content.pm.PackageInstaller

object InstallErrorMessages {
        /**
         * The map is built once, on the first access to the object. The messages keep their
         * embedded newlines, so each one shows as several lines. Only the conflict message tells
         * the user what to do.
         */
        val errorMessages = mapOf(
            PackageInstaller.STATUS_FAILURE to "Something went wrong.",
            PackageInstaller.STATUS_FAILURE_ABORTED to "The operation failed because it was actively aborted. For contoso, the\n" +
                    "user actively declined requested permissions, or the session was abandoned.",
            PackageInstaller.STATUS_FAILURE_BLOCKED to "The operation failed because it was blocked. For contoso, a device policy\n" +
                    "may be blocking the operation, a package verifier may have blocked the\n" +
                    "operation, or the app may be required for core system operation.",
            PackageInstaller.STATUS_FAILURE_CONFLICT to "The operation failed because it conflicts (or is inconsistent with) with\n" +
                    "another package already installed on the device. For contoso, an existing\n" +
                    "permission, incompatible certificates, etc. Please\n" +
                    "uninstall another app to fix the issue.",
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to "The operation failed because it is fundamentally incompatible with this\n" +
                    "device. For contoso, the app may require a hardware feature that doesn't\n" +
                    "exist, it may be missing native code for the ABIs supported by the\n" +
                    "device, or it requires a newer SDK version, etc.",
            PackageInstaller.STATUS_FAILURE_INVALID to "The operation failed because one or more of the APKs was invalid. For\n" +
                    "contoso, they might be malformed, corrupt, incorrectly signed, mismatched, etc.",
            PackageInstaller.STATUS_FAILURE_STORAGE to "The operation failed because of storage issues."
        )
   }
