/*
 * Turns interleaved PCM bytes into periodic spectrum snapshots. The first eight channels at most
 * go through two cascaded low-pass biquads. They are then box-averaged down to at most 8 kHz and
 * stored in a 512-sample ring per channel. Once a ring is full, each hop of decimated samples
 * triggers a Hann-windowed radix-2 FFT per channel. The channel power spectra are summed and
 * reduced to 32 log-spaced band levels plus a bass level, each smoothed by spectrumEnvelope
 * against its previous value and emitted as a BassPoint. Filter, ring, phase and level state carry
 * across read calls until reset.
 */
package io.github.lordezo.pandora

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.*

/** Real-time log-spectrum detector for PCM audio. */
class SpectrumDetector(
    private val sampleRate: Int,
    private val channels: Int,
    private val encoding: BassPcm,
) : PcmLevelDetector {
    init {
        require(sampleRate in 1_000..384_000 && channels in 1..32)
    }
    // Analysis rate: input is decimated to at most 8 kHz.
    private val rate = minOf(sampleRate, 8_000)
    private val usedChannels = channels.coerceAtMost(8)
    private val size = 512
    // Hop of rate/50 decimated samples, so at 8 kHz a snapshot follows every 160 samples, one per
    // 20 ms of audio.
    private val hop = maxOf(1, rate / 50)
    private val history = Array(usedChannels) { DoubleArray(size) }
    private val hann = DoubleArray(size) {
        0.5 - 0.5 * cos(2.0 * PI * it / (size - 1))
    }
    // Converts summed bin power into mean-square amplitude: the factor 2 accounts for the
    // one-sided spectrum, and the divisors remove window energy and average over the channels
    // used.
    private val normalizer = 2.0 / (size * hann.sumOf { it * it } * usedChannels)
    // Keeping the top nine bits of the reversed int gives a 9-bit bit reversal for 512 points, so
    // 1 maps to 256.
    private val reverse = IntArray(size) { bit ->
        Integer.reverse(bit) ushr 23
    }
    private val real = DoubleArray(size)
    private val imaginary = DoubleArray(size)
    private val powers = DoubleArray(size / 2 + 1)
    private val twiddleCos = DoubleArray(size / 2) { cos(-2 * PI * it / size) }
    private val twiddleSin = DoubleArray(size / 2) { sin(-2 * PI * it / size) }
    private var cursor = 0
    private var count = 0
    private var since = 0
    private var ready = false
    private val top = minOf(3_000.0, rate * 0.45)
    // Geometric spacing from 40 Hz up to top; at rate 8000, top is 3000, so the ratio is
    // 75^(1/31), about 1.149 per band.
    private val ratio = (top / 40.0).pow(1.0 / (SpectrumPreset.bands - 1))
    private val centers = DoubleArray(SpectrumPreset.bands) {
        40.0 * ratio.pow(it)
    }
    private val bins = centers.map { center ->
        val low = ceil(maxOf(40.0, center / sqrt(ratio)) * size / rate).toInt()
            .coerceIn(1, size / 2)
        val high = floor(minOf(top, center * sqrt(ratio)) * size / rate).toInt()
            .coerceIn(1, size / 2)
        // A band narrower than one bin (rate/size, 15.6 Hz at 8 kHz) falls back to the single
        // nearest bin.
        if (high >= low) low..high
        else (center * size / rate).roundToInt().coerceIn(1, size / 2)
            .let { it..it }
    }
    private val bassBins = IntRange(
        ceil(SpectrumPreset.bassLow * size / rate).toInt().coerceIn(1, size / 2),
        floor(SpectrumPreset.bassHigh * size / rate).toInt().coerceIn(1, size / 2),
    )
    private val levels = FloatArray(SpectrumPreset.bands)
    private var bass = 0f
    // Butterworth low-pass (Q of sqrt(0.5)) at min(3 kHz, 0.42 × sampleRate), applied twice in
    // read as anti-aliasing before decimation.
    private val w = 2 * PI * minOf(3_000.0, sampleRate * 0.42) / sampleRate
    private val alpha = sin(w) / (2 * sqrt(0.5))
    private val b0 = (1 - cos(w)) / (2 * (1 + alpha))
    private val b1 = 2 * b0
    private val a1 = -2 * cos(w) / (1 + alpha)
    private val a2 = (1 - alpha) / (1 + alpha)
    private val z1 = DoubleArray(usedChannels)
    private val z2 = DoubleArray(usedChannels)
    private val z3 = DoubleArray(usedChannels)
    private val z4 = DoubleArray(usedChannels)
    private val sums = DoubleArray(usedChannels)
    private var phase = 0
    private var group = 0
    override val frameBytes = channels * encoding.bytes

    override fun reset() {
        history.forEach { it.fill(0.0) }
        z1.fill(0.0); z2.fill(0.0); z3.fill(0.0); z4.fill(0.0)
        sums.fill(0.0)
        levels.fill(0f); bass = 0f; phase = 0; group = 0; cursor = 0; count = 0
        since = 0; ready = false
    }

    override fun read(source: ByteBuffer, timeUs: Long, emit: (BassPoint) -> Unit) {
        val input = source.asReadOnlyBuffer().order(
            if (encoding.bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
        )
        var frames = 0L
        while (input.remaining() >= frameBytes) {
            repeat(channels) { channel ->
                val value = encoding.read(input)
                if (channel < usedChannels) {
                    val one = b0 * value + z1[channel]
                    z1[channel] = b1 * value - a1 * one + z2[channel]
                    z2[channel] = b0 * value - a2 * one
                    val two = b0 * one + z3[channel]
                    z3[channel] = b1 * one - a1 * two + z4[channel]
                    z4[channel] = b0 * one - a2 * two
                    sums[channel] += two
                }
            }
            frames++
            group++
            phase += rate
            // The phase accumulator adds rate per input frame and outputs one averaged sample each
            // time it reaches sampleRate, so 48 kHz input gives one output every 6 frames.
            if (phase < sampleRate) continue
            phase -= sampleRate
            repeat(usedChannels) { history[it][cursor] = sums[it] / group; sums[it] = 0.0 }
            group = 0
            cursor = (cursor + 1) % size
            count = minOf(size, count + 1)
            since++
            if (count == size && (!ready || since >= hop)) {
                ready = true
                since = 0
                // The timestamp advances by the duration of the frames consumed so far in this
                // call.
                emit(analyze(timeUs + 1_000_000L * frames / sampleRate))
            }
        }
    }

    private fun analyze(timeUs: Long): BassPoint {
        powers.fill(0.0)
        repeat(usedChannels) { channel ->
            imaginary.fill(0.0)
            // Since cursor marks the oldest sample, samples are windowed oldest first and placed
            // in bit-reversed slots, so the in-place butterflies leave bins in natural order.
            repeat(size) { index ->
                real[reverse[index]] =
                    history[channel][(cursor + index) % size] * hann[index]
            }
            var length = 2
            while (length <= size) {
                val half = length / 2
                val stride = size / length
                var start = 0
                while (start < size) {
                    repeat(half) { offset ->
                        val a = start + offset
                        val b = a + half
                        val twiddle = offset * stride
                        val cos = twiddleCos[twiddle]
                        val sin = twiddleSin[twiddle]
                        val tReal = real[b] * cos - imaginary[b] * sin
                        val tImag = real[b] * sin + imaginary[b] * cos
                        real[b] = real[a] - tReal; imaginary[b] = imaginary[a] - tImag
                        real[a] += tReal; imaginary[a] += tImag
                    }
                    start += length
                }
                length *= 2
            }
            // The DC bin is skipped and bins run up to Nyquist.
            for (index in 1..size / 2) {
                powers[index] +=
                    real[index] * real[index] + imaginary[index] * imaginary[index]
            }
        }
        val elapsed = hop.toDouble() / rate
        levels.indices.forEach { index ->
            val boost = if (centers[index] <= SpectrumPreset.bassHigh) SpectrumPreset.gain else 1.0
            levels[index] = spectrumEnvelope(levels[index], level(bins[index], boost), elapsed)
        }
        bass = spectrumEnvelope(bass, level(bassBins, SpectrumPreset.gain), elapsed)
        return BassPoint(timeUs, bass, levels.toList())
    }

    private fun level(range: IntRange, boost: Double): Float {
        var energy = 0.0
        range.forEach { energy += powers[it] }
        val rms = sqrt(energy * normalizer) * boost
        // Also prevents log10 of zero.
        if (rms <= 0.000_01) return 0f
        // Maps -65 dB..-9 dB onto 0..1; rms 0.1 gives -20 dB, which becomes 45/56, about 0.80.
        return (((20 * log10(rms)) + 65) / 56.0).toFloat().coerceIn(0f, 1f)
    }

}
