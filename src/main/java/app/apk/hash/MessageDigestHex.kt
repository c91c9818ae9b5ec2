package app.apk.hash

import java.security.MessageDigest

/** Lower-case hex of the digest. */
fun MessageDigest.hexDigest(): String = digest().joinToString("") { "%02x".format(it) }
