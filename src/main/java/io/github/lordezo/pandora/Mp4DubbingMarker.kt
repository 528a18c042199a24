/*
 * Checks whether an MP4 file has a genre tag that isAutoDubbedMetadata accepts, by walking the ISO
 * box tree through a read callback. The FileChannel overload adapts a region of the channel, given
 * by a start offset and an optional declared length, into that callback. The core keeps every read
 * within length, caps the walk at 4096 boxes, and turns any exception into false.
 */
package io.github.lordezo.pandora

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * read must return exactly size bytes at offset, or null; shorter arrays count as missing.
 */
fun mp4DubbingMarker(length: Long, read: (Long, Int) -> ByteArray?): Boolean {
    if (length < 8) return false
    var visited = 0
    fun readAt(offset: Long, size: Int): ByteArray? {
        // Written as offset > length - size so that offset + size cannot overflow.
        if (offset < 0 || size < 0 || offset > length - size) return null
        return read(offset, size)?.takeIf { it.size == size }
    }
    fun uInt(bytes: ByteArray, offset: Int): Long =
        ((bytes[offset].toLong() and 0xff) shl 24) or ((bytes[offset + 1].toLong() and 0xff) shl 16) or
            ((bytes[offset + 2].toLong() and 0xff) shl 8) or (bytes[offset + 3].toLong() and 0xff)
    // moov/udta/meta/ilst/©gen の順にボックスをたどり、ジャンルの値を調べる
    fun walk(start: Long, end: Long, parent: String): Boolean {
        var cursor = start
        // visited is shared across recursion, so the whole tree is limited to 4096 boxes.
        while (end - cursor >= 8 && visited++ < 4096) {
            val header = readAt(cursor, 8) ?: return false
            val type = String(header, 4, 4, Charsets.ISO_8859_1)
            var size = uInt(header, 0)
            var headerSize = 8L
            // Size 1 means a 64-bit size follows. For example, high 0 and low 0x20 give 32 with a
            // 16-byte header; high words above Int.MAX_VALUE are rejected.
            if (size == 1L) {
                val extended = readAt(cursor + 8, 8) ?: return false
                val high = uInt(extended, 0)
                if (high > Int.MAX_VALUE) return false
                size = (high shl 32) or uInt(extended, 4)
                headerSize = 16
            } else if (size == 0L) size = end - cursor
            if (size < headerSize || size > end - cursor) return false
            val payload = cursor + headerSize
            cursor += size
            val descend = when (parent) {
                "root" -> type == "moov"
                "moov" -> type == "udta" || type == "meta"
                "udta" -> type == "meta"
                "meta" -> type == "ilst"
                "ilst" -> type == "©gen"
                else -> false
            }
            if (descend) {
                // metaボックスは子の前にバージョンとフラグの4バイトを持つ
                val child = if (type == "meta") payload + 4 else payload
                // child <= cursor ensures a meta box is large enough for its four extra bytes.
                if (child <= cursor && walk(child, cursor, type)) return true
            } else if (parent == "©gen" && type == "data") {
                val valueSize = cursor - payload
                // The data payload holds a 4-byte type, a 4-byte locale, then the value, so 9
                // bytes is one value byte; longer payloads are skipped.
                if (valueSize !in 9..512) continue
                val data = readAt(payload, valueSize.toInt()) ?: return false
                // Type 1 is decoded as UTF-8 and type 2 as UTF-16BE; other types are passed on as
                // empty text.
                val value = when (uInt(data, 0)) {
                    1L -> data.decodeToString(8, data.size)
                    2L -> String(data, 8, data.size - 8, Charsets.UTF_16BE)
                    else -> ""
                }
                if (isAutoDubbedMetadata(value)) return true
            }
        }
        return false
    }
    return runCatching { walk(0, length, "root") }.getOrDefault(false)
}

fun mp4DubbingMarker(channel: FileChannel, start: Long = 0L, declaredLength: Long = -1L): Boolean = runCatching {
    // Clamped to zero when start lies past the end of the channel.
    val available = (channel.size() - start).coerceAtLeast(0L)
    mp4DubbingMarker(if (declaredLength >= 0L) minOf(available, declaredLength) else available) { offset, size ->
        val buffer = ByteBuffer.allocate(size)
        // Loops because a channel read can fill only part of the buffer. A read of 0 or -1 makes
        // the callback return null, which ends the walk with false.
        while (buffer.hasRemaining()) {
            val position = start + offset + buffer.position()
            if (channel.read(buffer, position) <= 0) return@mp4DubbingMarker null
        }
        buffer.array()
    }
}.getOrDefault(false)
