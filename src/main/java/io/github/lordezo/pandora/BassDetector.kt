/*
 * Measures bass loudness of interleaved PCM. Each channel passes through two cascaded band-pass
 * biquads centred at 80 Hz. The squared output is summed over windows of a twentieth of a second
 * across all channels, and each window emits one point whose 0..1 level comes from its RMS in
 * decibels.
 */
package io.github.lordezo.pandora

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

class BassDetector(
    private val sampleRate: Int,
    private val channels: Int,
    private val encoding: BassPcm,
) : PcmLevelDetector {
    init {
        require(sampleRate in 1_000..384_000)
        require(channels in 1..32)
    }

    /**
     * Band-pass coefficients with b1 zero and b2 equal to -b0, and the /4 gives a Q of 2; z1..z4
     * hold per-channel state for the two sections.
     */
    private val alpha = sin(2.0 * Math.PI * 80.0 / sampleRate) / 4.0
    private val b0 = alpha / (1.0 + alpha)
    private val a1 = -2.0 * cos(2.0 * Math.PI * 80.0 / sampleRate) / (1.0 + alpha)
    private val a2 = (1.0 - alpha) / (1.0 + alpha)
    private val z1 = DoubleArray(channels)
    private val z2 = DoubleArray(channels)
    private val z3 = DoubleArray(channels)
    private val z4 = DoubleArray(channels)
    private val window = (sampleRate / 20).coerceAtLeast(1)
    private var count = 0
    private var energy = 0.0
    override val frameBytes = channels * encoding.bytes

    override fun reset() {
        z1.fill(0.0)
        z2.fill(0.0)
        z3.fill(0.0)
        z4.fill(0.0)
        count = 0
        energy = 0.0
    }

    override fun read(source: ByteBuffer, timeUs: Long, emit: (BassPoint) -> Unit) {
        // Works on a read-only copy with its own position, so the caller's buffer is not advanced;
        // a trailing partial frame is left unread.
        val buffer = source.asReadOnlyBuffer()
            .order(if (encoding.bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
        var timeFrames = 0L
        while (buffer.remaining() >= frameBytes) {
            repeat(channels) { channel ->
                val sample = encoding.read(buffer)
                val first = b0 * sample + z1[channel]
                z1[channel] = -a1 * first + z2[channel]
                z2[channel] = -b0 * sample - a2 * first
                val second = b0 * first + z3[channel]
                z3[channel] = -a1 * second + z4[channel]
                z4[channel] = -b0 * first - a2 * second
                energy += second * second
            }
            timeFrames++
            count++
            if (count >= window) {
                // Level maps -55 dB to 0 and -12 dB to 1, so an RMS of 0.01 (-40 dB) gives about
                // 0.35. At 48000 Hz a fresh detector's first window is 2400 frames, stamped 50 ms
                // after timeUs.
                val rms = sqrt(energy / (count * channels))
                emit(
                    BassPoint(
                        timeUs = timeUs + timeFrames * 1_000_000 / sampleRate,
                        level = if (rms <= 0.0001) 0f else ((20.0 * log10(rms) + 55.0) / 43.0).toFloat().coerceIn(0f, 1f),
                    ),
                )
                count = 0
                energy = 0.0
            }
        }
    }
}
