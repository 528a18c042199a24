/*
 * Converts a clip start and optional duration into seek and length arguments and a filename
 * suffix.
 */
package io.github.lordezo.pandora

import java.util.Locale

data class ResolvedSaveRange(
    val start: Double, val duration: Double?,
) {
    /**
     * A zero start adds no seek, and the US locale keeps a dot as the decimal separator.
     */
    fun inputArgs() = if (start > 0.0) listOf("-ss", "%.6f".format(Locale.US, start)) else emptyList()
    fun outputArgs() = (duration?.let { listOf("-t", "%.6f".format(Locale.US, it)) } ?: emptyList()) + listOf("-map_chapters", "-1")
    fun fileSuffix() = " [clip_${durationText(start).replace(':', '-')}-${duration?.let { durationText(start + it).replace(':', '-') } ?: "end"}]"
}
