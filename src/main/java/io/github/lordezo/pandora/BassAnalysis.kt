/*
 * Maps bass level 0..1 to a cycle of 4000..400 ms, so 0.5 gives 727; non-finite levels count as 0.
 */
package io.github.lordezo.pandora

fun bassCycleMillis(level: Float): Int {
    val eased = if (level.isFinite()) level.coerceIn(0f, 1f) else 0f
    return (4_000f / (1f + eased * 9f)).toInt()
}
