/*
 * Reads the yt-dlp version from a zip executable, checks a file against the bundled SHA-256
 * digest, and decides whether the bundled extractor should replace an installed one. A download is
 * retried once, after a recovery step, only when a YouTube failure message reports HTTP 403.
 * Failures are turned into short user-facing messages.
 */
package io.github.lordezo.pandora

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream

const val BUNDLED_EXTRACTOR_VERSION = "2026.10.26"
const val BUNDLED_EXTRACTOR_SHA256 = "e51e69e89489f199530f13d32a4342da3ddb2cf34842f364603a066db05afbf3"

fun extractorVersion(file: File) = runCatching {
    FileInputStream(file).use { extractorVersion(it) }
}.getOrNull()

fun extractorVersion(stream: InputStream) = runCatching {
    val input = if (stream is BufferedInputStream) stream else BufferedInputStream(stream)
    input.use { source ->
        source.mark(4)
        // Mark is set before these two reads so that reset returns to byte zero when there is no
        // shebang.
        val b0 = source.read(); val b1 = source.read()
        if (b0 == '#'.code && b1 == '!'.code) {
            // シバン行を読み飛ばす。長すぎる場合は諦める。
            var bytes = 2
            while (true) {
                val value = source.read()
                // Returns null if the stream ends before a newline or the line passes 4096 bytes.
                if (value < 0 || ++bytes > 4096) return@use null
                if (value == '\n'.code) break
            }
        } else source.reset()
        source.mark(4)
        // Checks for the zip local header bytes P, K, 3, 4, then resets so ZipInputStream starts
        // at the signature.
        if (source.read() == 'P'.code && source.read() == 'K'.code && source.read() == 3 && source.read() == 4) {
            source.reset()
            ZipInputStream(source).use { versionFromZip(it) }
        } else null
    }
}.getOrNull()

private fun versionFromZip(zip: ZipInputStream): String? {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var inflated = 0L
    // Scans at most 4096 entries and returns null once the total inflated bytes exceed 16 MiB.
    repeat(4096) {
        val entry = zip.nextEntry ?: return null
        val capture = entry.name == "yt_dlp/version.py"
        var bytes = 0
        val output = if (capture) ByteArrayOutputStream() else null
        while (true) {
            val value = zip.read(buffer)
            if (value < 0) break
            inflated += value
            if (inflated > 16.shl(20)) return null
            bytes += value
            // The captured version.py may hold at most 8192 bytes.
            if (capture && bytes > 8192) return null
            output?.write(buffer, 0, value)
        }
        if (capture) {
            // Returns the quoted value of `__version__`, or null if none is found.
            return Regex("__version__\\s*=\\s*['\"]([^'\"]+)['\"]").find(output!!.toString("UTF-8"))?.groupValues?.get(1)
        }
    }
    return null
}

fun isBundledExtractor(file: File, check: () -> Unit = {}) =
    MessageDigest.getInstance("SHA-256").run {
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE.shl(3))
            // `check` runs before every read, so a caller can abort hashing by throwing.
            while (true) { check(); val length = stream.read(buffer); if (length < 0) break; update(buffer, 0, length) }
        }
        digest().joinToString("") { "%02x".format(it) }
    } == BUNDLED_EXTRACTOR_SHA256

// yt-dlpの YYYY.MM.DD 書式を厳格に数値化する。
private fun extractorVersionNumber(value: String?): Long? {
    // For example, "2026.10.26" becomes 20261026, "2026.10.26.1" still matches, and "2026.1.2"
    // gives null.
    val found = value?.let { Regex("^(\\d{4})\\.(\\d{2})\\.(\\d{2})(?:\\D|$)").find(it) } ?: return null
    return found.groupValues.drop(1).take(3).joinToString("").toLongOrNull()
}

fun shouldInstallExtractor(installed: String?, bundled: String = BUNDLED_EXTRACTOR_VERSION) =
    extractorVersionNumber(installed)?.let { it < requireNotNull(extractorVersionNumber(bundled)) } ?: true

// YouTube の取得が 403 で拒否されたかを判定する。
fun youtubeForbidden(url: String, error: Throwable) = error !is CancellationException &&
    youtubeVideoId(url) != null &&
    Regex("HTTP(?: Error| status(?: code)?)?[: ]+403\\b", RegexOption.IGNORE_CASE).containsMatchIn(error.message.orEmpty())

// 403 で拒否された場合だけ回復処理を行い、一度だけ再試行する。
fun <T> withYoutubeRecovery(url: String, check: () -> Unit, recover: () -> Unit, download: () -> T): T {
    // `check` runs before each attempt and after recovery, letting cancellation stop the retry.
    check()
    return try { download() } catch (error: Exception) {
        check()
        // Errors that are not YouTube 403 failures are rethrown unchanged.
        if (!youtubeForbidden(url, error)) throw error
        recover()
        check()
        // A second failure propagates without another recovery.
        download()
    }
}

// 保存失敗のメッセージを短く操作指針へ寄せる
fun downloadFailureMessage(url: String, error: Throwable) =
    if (youtubeForbidden(url, error))
        "YouTubeに動画データの取得を拒否されました（403）。環境設定の「yt-dlpを更新」後に再試行してください。続く場合はログと動画URLを確認してください。\n${cleanLog(error.message.orEmpty(), 1200)}"
    else (error.message ?: "保存できませんでした。").takeLast(2000)
