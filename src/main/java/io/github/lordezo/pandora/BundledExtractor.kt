/*
 * Installs the yt-dlp binary bundled as a raw resource over the local copy when the version checks
 * call for it. install reads the local version, copies the resource into a temporary file beside
 * the target, verifies it and renames it into place. It is synchronized so that two installs
 * cannot interleave.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

object BundledExtractor {
    private val binary = { context: Context -> context.run {
        File(File(noBackupFilesDir, "youtubedl-android"), "yt-dlp")
            .resolve("yt-dlp")
        }
    }

    fun version(context: Context): String? = extractorVersion(binary(context))

    @Synchronized
    @Throws(ErrnoException::class, IOException::class, NoSuchAlgorithmException::class)
    fun install(context: Context, check: () -> Unit) {
        check()
        val local = binary(context)
        val localVersion = extractorVersion(local)
        if (!shouldInstallExtractor(localVersion)) return
        // With no readable version, a local file that already matches the bundled binary is kept
        // as it is.
        if (localVersion == null && local.isFile && isBundledExtractor(local, check)) return
        // The temporary file sits in the target's directory so that the rename stays on one file
        // system and replaces the target in a single step.
        val candidate = File.createTempFile("pandora-extractor-", ".tmp", local.parentFile)
        try { context.resources.openRawResource(R.raw.ytdlp).use { input ->
            candidate.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    check()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                // The data is flushed to disk before the rename, so the target never points at a
                // partly written file.
                output.fd.sync()
            }
        }
            require(isBundledExtractor(candidate, check)) { "同梱yt-dlpの整合性確認に失敗しました。" }
            check()
            Os.rename(candidate.absolutePath, local.absolutePath)
            AppLog.info("yt-dlp更新", "同梱版 2026.10.26 を適用しました。")
        } finally {
            // After a successful rename the temporary path no longer exists, so this only removes
            // leftovers from a failed or aborted copy.
            candidate.delete()
        }
    }
}
