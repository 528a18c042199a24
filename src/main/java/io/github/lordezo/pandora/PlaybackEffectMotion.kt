/*
 * Holds the smoothed animation state for one effect between frames. Each frame, advance gets the
 * elapsed seconds and raw targets. It eases either the spectrum bars (BARS) or the bass level
 * toward those targets, moves the wave phase, and returns whether anything needs redrawing. clear
 * resets everything and reports whether there was anything to reset. The spectrum array is exposed
 * directly, so callers can read it without copying.
 */
package io.github.lordezo.pandora

import kotlin.math.abs
import kotlin.math.exp

class PlaybackEffectMotion(
    private val effect: PlaybackEffect,
    private val reactive: Boolean
) {
    val spectrum = FloatArray(SpectrumPreset.bands)
    var bass = 0f
        private set
    var phase = 0.0
        private set

    var active = false
        private set

    fun clear(): Boolean {
        val changed = active || bass != 0f || spectrum.any { it != 0f }
        active = false
        bass = 0f
        spectrum.fill(0f)
        return changed
    }

    fun advance(
        seconds: Double,
        targetBass: Float,
        targetSpectrum: List<Float>
    ): Boolean {
        if (!seconds.isFinite() || seconds <= 0.0) return false
        // The step is capped at 0.05 s, so a long gap between frames moves things at most one
        // short step.
        val step = seconds.coerceAtMost(0.05)
        var changed = !active
        active = true

        if (effect == PlaybackEffect.BARS) {
            // Smoothing with a 0.035 s time constant. Example: a 0.016 s frame gives 1 −
            // e^(−0.457) ≈ 0.37 of the remaining distance.
            val smoothing = (1.0 - exp(-step / 0.035)).toFloat()
            spectrum.indices.forEach { index ->
                val before = spectrum[index]
                // A band missing from targetSpectrum eases toward 0.
                val next = approach(before, targetSpectrum.getOrNull(index) ?: 0f, smoothing)
                changed = changed || next != before
                spectrum[index] = next
            }
            return changed
        }

        val oldBass = bass
        // Bass eases with a 0.05 s time constant, and stays 0 for a non-reactive motion.
        val nextBass = if (reactive) {
            approach(oldBass, targetBass, (1.0 - exp(-step / 0.05)).toFloat())
        } else 0f
        bass = nextBass
        // The speed is in cycles per second. A reactive wave goes from 0.25 with no bass to 2.5 at
        // full bass, using the average bass over the step.
        val speed = if (reactive) 0.25 + 2.25 * (oldBass + nextBass) / 2.0
        else if (effect == PlaybackEffect.NOTIFICATION) 5.0 / 18.0 else 5.0 / 7.0
        // Both wrap points are whole numbers of cycles, so the wrap causes no jump in a sine of
        // 2π·phase.
        phase = (phase + step * speed) % if (effect == PlaybackEffect.NOTIFICATION) 5.0 else 1.0
        // A reactive wave at rest with unchanged bass needs no redraw; everything else does.
        return changed || nextBass != oldBass || !reactive || nextBass > 0f
    }

    private fun approach(old: Float, raw: Float, mix: Float): Float {
        // A non-finite target becomes 0 and other targets are clamped to 0..1. When a value gets
        // within 0.0001 of its target it snaps to it, so it stops changing and advance can report
        // no change.
        val target = if (raw.isFinite()) raw.coerceIn(0f, 1f) else 0f
        val delta = target - old
        return if (abs(delta) < 0.0001f) target else old + delta * mix
    }
}
