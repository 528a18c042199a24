/*
 * Decides whether a client package is accepted as a car client. A client passes if it runs under
 * the app's own uid, if it is already a trusted media caller, or if its package is verified and
 * one of its installed signing certificates has a SHA-256 hex digest equal to the one pinned for
 * that package name. Installed digests come from the PackageManager signing history and are
 * memoized in a concurrent map keyed by the signature list.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

const val CAR_AUTO_PACKAGE = "com.google.android.projection.gearhead"

// Release SHA-256 signing certificate digests of the packages accepted as car clients.
val carReleaseCertificates: Map<String, String> = mapOf(
    CAR_AUTO_PACKAGE to "fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf",
    "com.google.android.googlequicksearchbox" to "f0fd6c5b410f25cb25c3b53346c8972fae30f8ee7411df910480ad6b2d60db83"
)

// Certificate digests cached per signing certificate list.
private val carCertificateCache = ConcurrentHashMap<List<Signature>, Set<String>>()

fun carReleaseMatches(packageName: String, certificateHashes: Set<String>): Boolean {
    // Package names without a pinned digest are rejected at once, and the comparison ignores case,
    // so upper- or lower-case hex both match.
    val trustedDigest = carReleaseCertificates[packageName] ?: return false
    return certificateHashes.any { it.equals(trustedDigest, ignoreCase = true) }
}

fun carClientAllowed(
    ownUid: Boolean,
    mediaTrusted: Boolean,
    packageVerified: Boolean,
    packageName: String,
    certificateHashes: Set<String>
): Boolean {
    // Because of short-circuiting, the certificate check runs only when the first two flags are
    // false and packageVerified is true.
    return ownUid || mediaTrusted || (packageVerified && carReleaseMatches(packageName, certificateHashes))
}

/**
 * Each byte becomes two lowercase hex digits, so a digest is always 64 characters, the same form
 * as the pinned values.
 */
fun carCertificateHash(certificate: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }

// Packages with multiple signers yield no hashes.
fun carInstalledCertificateHashes(context: Context, packageName: String): Set<String> {
    // Packages without a pinned digest never reach PackageManager or the cache.
    if (!carReleaseCertificates.containsKey(packageName)) return emptySet()
    // Any exception, such as a package that is not installed, yields an empty set, which
    // carReleaseMatches treats as no match.
    return runCatching {
        val signingInfo =
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo
        // Multiple signers or a null signingInfo both end up as an empty array and so an empty
        // hash set.
        val certificates = (if (signingInfo?.hasMultipleSigners() == true) {
            null
        } else {
            signingInfo?.signingCertificateHistory
        }) ?: emptyArray()
        val signatures = certificates.toList()
        // Equal signature lists share one cached hash set, so each certificate set is hashed once.
        carCertificateCache.computeIfAbsent(signatures) { certs ->
            certs.map { carCertificateHash(it.toByteArray()) }.toSet()
        }
    }.getOrDefault(emptySet())
}

/**
 * Combines the installed-certificate lookup with the pinned-digest comparison for one package.
 */
fun carReleaseInstalled(context: Context, packageName: String): Boolean =
    carReleaseMatches(packageName, carInstalledCertificateHashes(context, packageName))
