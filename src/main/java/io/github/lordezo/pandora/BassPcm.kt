package io.github.lordezo.pandora

import java.nio.ByteBuffer

/**
 * The PCM sample formats the detectors read. [read] takes one sample from a buffer whose byte
 * order the caller has already set and returns it scaled to -1..1.
 */
enum class BassPcm(val bytes: Int, val bigEndian: Boolean) {
    U8(1, false),
    S16(2, false),
    S16_BE(2, true),
    S24(3, false),
    S24_BE(3, true),
    S32(4, false),
    S32_BE(4, true),
    F32(4, false),
    F32_BE(4, true),
    F64(8, false),
    F64_BE(8, true);

    fun read(buffer: ByteBuffer): Double = when (this) {
        U8 -> ((buffer.get().toInt() and 0xFF) - 128) / 128.0
        S16, S16_BE -> buffer.getShort() / 32_768.0
        S24, S24_BE -> {
            val a = buffer.get().toInt() and 0xFF
            val b = buffer.get().toInt() and 0xFF
            val c = buffer.get().toInt() and 0xFF
            val raw = if (bigEndian) (a shl 16) or (b shl 8) or c else (c shl 16) or (b shl 8) or a
            // Sign-extends the 24-bit value.
            ((raw shl 8) shr 8) / 8_388_608.0
        }
        S32, S32_BE -> buffer.getInt() / 2_147_483_648.0
        F32, F32_BE -> buffer.getFloat().toDouble()
        F64, F64_BE -> buffer.getDouble()
    }
}
