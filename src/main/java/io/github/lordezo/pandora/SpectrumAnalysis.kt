/*
 * Smooths one spectrum level toward a target over elapsed time, rising with SpectrumPreset.attack
 * and falling with release.
 */
package io.github.lordezo.pandora

import kotlin.math.exp

internal fun spectrumEnvelope(
    previous: Float,
    target: Float,
    seconds: Double,
): Float {
    // A non-finite level counts as 0, and both inputs are clamped to 0..1.
    val now = previous.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    val next = target.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    // A non-finite or non-positive time step leaves the clamped level unchanged.
    if (!seconds.isFinite()) return now
    if (seconds <= 0.0) return now
    val current64 = now.toDouble()
    // Fast attack when rising, slower release when falling.
    val time = if (next > current64) SpectrumPreset.attack else SpectrumPreset.release
    // Exponential approach: from 0 toward 1, one time constant of elapsed seconds gives 1 - e^-1,
    // about 0.632.
    return (next + (current64 - next) * exp(-seconds / time)).toFloat().coerceIn(0f, 1f)
}
