/*
 * Reads PCM buffers at a timestamp and emits BassPoint levels; resettable.
 */
package io.github.lordezo.pandora

import java.nio.ByteBuffer

interface PcmLevelDetector {
    fun read(source: ByteBuffer, timeUs: Long, emit: (BassPoint) -> Unit)
    val frameBytes: Int
    fun reset()
}
