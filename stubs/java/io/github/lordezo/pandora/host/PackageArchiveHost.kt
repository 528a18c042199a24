// Stand-in for the device's package manager where Robolectric lacks it: the platform collects an
// APK's signers through native zip code that the JVM host doesn't have. Here the framework's own
// parser still reads the archive's manifest, and the signers come from the JDK's verification of
// the APK's JAR (v1) signature; an unsigned or tampered archive gives null, as the platform does.
// signInstalled() is the installer's part: it records the signer of the installed package.
// Tests enable it with @Config(shadows = [PackageArchiveHost::class]).
package io.github.lordezo.pandora.host

import android.app.ApplicationPackageManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageArchiveHost : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES
        // Robolectric keeps each path's parsed archive, and the app saves every update at one path:
        // a copy at a path of its own is read as the file is now, as a device reads it.
        val archive = File(archiveFilePath).takeIf { it.isFile } ?: return null
        val copy = File.createTempFile("archive", ".apk").also { archive.copyTo(it, overwrite = true) }
        val info = try { super.getPackageArchiveInfo(copy.path, flags and signing.inv()) } finally { copy.delete() } ?: return null
        if (flags and signing != 0) info.signingInfo = signingInfo(signers(archiveFilePath) ?: return null)
        return info
    }

    companion object {
        fun signInstalled(context: Context, certificate: ByteArray) {
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
                signingInfo(listOf(certificate))
        }

        private fun signingInfo(certificates: List<ByteArray>): SigningInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(certificates.map(::Signature).toTypedArray()) }

        /** The certificates that sign every entry, or null when an entry is unsigned or doesn't match its signature. */
        private fun signers(path: String): List<ByteArray>? = runCatching {
            JarFile(path, true).use { jar ->
                val sets = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners.orEmpty().map { it.signerCertPath.certificates.first().encoded.toList() }.toSet()
                }
                sets.first().takeIf { first -> first.isNotEmpty() && sets.all { it == first } }?.map { it.toByteArray() }
            }
        }.getOrNull()
    }
}
