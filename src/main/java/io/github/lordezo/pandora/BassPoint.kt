package io.github.lordezo.pandora

/**
 * One analysis result at a presentation time: the bass level (0..1) and, from the spectrum
 * detector, the band levels.
 */
data class BassPoint(
    val timeUs: Long,
    val level: Float,
    val spectrum: List<Float> = emptyList(),
)
