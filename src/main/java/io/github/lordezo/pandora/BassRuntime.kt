package io.github.lordezo.pandora

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the playback's audio analysis publishes for the seek track: the bass level and the
 * spectrum bars. PlaybackService sets the switches, which the playback thread reads.
 */
object BassRuntime {
    @Volatile var enabled = false
    @Volatile var bars = false
    val level = MutableStateFlow(0f)
    val spectrum = MutableStateFlow<List<Float>>(emptyList())
}
