/*
 * Converts between a position in milliseconds and a fraction of the duration between 0 and 1,
 * clamping both, and returns 0 when the duration is not positive.
 */
package io.github.lordezo.pandora

import kotlin.math.roundToLong

fun playbackFraction(position: Long, duration: Long): Float =
    if (duration <= 0L) 0f else position.coerceIn(0L, duration).toDouble().div(duration).toFloat()

/**
 * The result is rounded to the nearest millisecond. Example: duration 1000 with fraction 0.3333
 * gives 333.
 */
fun playbackPositionMs(duration: Long, fraction: Float): Long =
    if (duration <= 0L || !fraction.isFinite()) 0L
    else (duration.toDouble() * fraction.coerceIn(0f, 1f)).roundToLong().coerceIn(0L, duration)
