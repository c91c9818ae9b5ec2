/*
 * Creates short-lived HS256 JSON Web Tokens with the auth0 java-jwt library. createToken sets
 * audience PUBLIC, an issuer, the issue time and an expiry, then signs with the algorithm from
 * createSigningAlgorithm. That algorithm's key joins a constant prefix to the signature hash that
 * the package manager reports for a fixed package. A JWTCreationException during building or
 * signing yields null instead of a token.
 */
package app.xapk.auth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.apk.util.getSignature
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTCreationException
import java.util.Date

class TokenGenerator {
    fun createSigningAlgorithm(ctx: Context): Algorithm {
        // HMAC secret: fixed prefix followed by the SHA-1 of the installed app's signature
        val secret = "YOUR_SIGNING_SECRET${
            try {
                val packageInfo = when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    true -> ctx.packageManager.getPackageInfo(
                        "com.example.installer.xapk",
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                    false -> ctx.packageManager.getPackageInfo(
                        "com.example.installer.xapk",
                        PackageManager.GET_SIGNATURES
                    )
                }
                packageInfo.getSignature()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }?.hash
        }"
        return Algorithm.HMAC256(secret)
    }

    fun createToken(context: Context): String? {
        val now = Date()
        // The expiry is 60 * 5 * 1000 = 300000 ms, five minutes after the issue time.
        val expAt = Date(now.time + (60 * 5 * 1000))
        return try {
            val algorithm = createSigningAlgorithm(context)
            val build = JWT.create()
            build.withAudience("PUBLIC")
            build.withIssuer("com.example.installer.xapk")
            build.withIssuedAt(now)
            build.withExpiresAt(expAt)
            build.sign(algorithm)
        } catch (ex: JWTCreationException) {
            null
        }
    }
}
