/*
 * Rebuilds an APK from a verified base file and a gzip-compressed delta. The header's base size
 * and digest are checked first. Each command then copies either a range of the base, read by
 * random access, or literal bytes from the delta. Every written byte also feeds a running SHA-256
 * that must equal the header's target digest, and any failure deletes the partial output.
 */
package io.github.lordezo.pandora

import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

/**
 * Upper bound of 1024³ bytes for both base and target sizes.
 */
const val MAX_DELTA_APK_BYTES = 1024L * 1024L * 1024L

fun sha256File(file: File) = MessageDigest.getInstance("SHA-256").also { digest ->
    file.inputStream().buffered().use { input ->
        val buffer = ByteArray(128 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
}.digest()

/**
 * Two lowercase hex characters per byte, so a byte of -1 becomes "ff" and a 32-byte digest becomes
 * 64 characters.
 */
fun ByteArray.hexDigest() = joinToString("") { "%02x".format(it) }

/**
 * 互換差分専用イメージ形式の APK を適用して完全な APK を再構築します。
 */
fun applyApkDelta(
    base: File,
    patch: File,
    output: File,
    targetSize: Long,
    targetDigest: String,
    onProgress: (Long) -> Unit = {},
) {
    // Canonical paths also catch aliases of the same file, since opening the output for writing
    // would truncate a base or patch that is still being read.
    require(base.canonicalFile != output.canonicalFile && patch.canonicalFile != output.canonicalFile)
    require(targetSize in 1..MAX_DELTA_APK_BYTES && targetDigest.matches(Regex("""sha256:[a-fA-F0-9]{64}""")))
    try {
        DataInputStream(GZIPInputStream(patch.inputStream().buffered())).use { input ->
            val magic = ByteArray(8).also(input::readFully)
            require(magic.contentEquals("PNDRDLT1".toByteArray(Charsets.US_ASCII))) { "差分の形式が一致しません。" }
            val baseSize = input.readLong()
            val patchedSize = input.readLong()
            val baseDigest = ByteArray(32).also(input::readFully)
            val patchedDigest = ByteArray(32).also(input::readFully)
            val commandCount = input.readInt()
            require(baseSize in 1..MAX_DELTA_APK_BYTES && patchedSize == targetSize && commandCount in 1..100_000)
            require(base.isFile && base.length() == baseSize && sha256File(base).contentEquals(baseDigest)) { "元のAPKが一致しません。" }
            // The header's target digest is compared case-insensitively with the hex after the
            // "sha256:" prefix.
            require(patchedDigest.hexDigest().equals(targetDigest.substringAfter(':'), true)) { "更新先のAPKが一致しません。" }
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            RandomAccessFile(base, "r").use { baseStream ->
                output.outputStream().buffered().use { stream ->
                    val buffer = ByteArray(128 * 1024)
                    repeat(commandCount) {
                        // Opcode 1 copies a base range starting at an offset, and opcode 2 copies
                        // the literal bytes that follow it in the delta.
                        val opcode = input.readUnsignedByte()
                        require(opcode == 1 || opcode == 2) { "差分の命令が不正です。" }
                        val offset = if (opcode == 1) input.readLong() else 0L
                        val commandSize = input.readLong()
                        // Keeps output within targetSize: with targetSize 300 and 200 bytes
                        // already written, a command may be at most 100 bytes.
                        require(commandSize > 0 && commandSize <= targetSize - written)
                        if (opcode == 1) {
                            // Checking offset against baseSize - commandSize, rather than adding
                            // offset + commandSize, avoids Long overflow.
                            require(offset >= 0 && commandSize <= baseSize && offset <= baseSize - commandSize)
                            baseStream.seek(offset)
                        }
                        var remaining = commandSize
                        while (remaining > 0) {
                            // A 300,000-byte command is processed as 131,072, then 131,072, then
                            // 37,856 bytes.
                            val chunk = minOf(remaining, buffer.size.toLong()).toInt()
                            if (opcode == 1) baseStream.readFully(buffer, 0, chunk) else input.readFully(buffer, 0, chunk)
                            stream.write(buffer, 0, chunk)
                            digest.update(buffer, 0, chunk)
                            remaining -= chunk
                            written += chunk
                            onProgress(written)
                        }
                    }
                }
            }
            // The output must be exactly complete, and the decompressed delta must be fully
            // consumed.
            require(written == targetSize && input.read() == -1) { "差分が途中で終わったか、余分なデータがあります。" }
            require(digest.digest().contentEquals(patchedDigest)) { "復元したAPKの検証に失敗しました。" }
        }
    } catch (error: Exception) {
        // Failed require checks also land here, so a rejected or truncated rebuild leaves no
        // partial file.
        output.delete()
        throw error
    }
}
