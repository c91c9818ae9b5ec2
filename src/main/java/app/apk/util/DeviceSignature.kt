/*
 * Holds a nullable hash string that stays null until a caller assigns it.
 */
package app.apk.util

class DeviceSignature {
    var hash: String? = null

    constructor(){

    }
}
