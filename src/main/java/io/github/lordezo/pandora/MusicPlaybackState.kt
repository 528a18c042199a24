/*
 * Immutable snapshot of playback: current track, progress, permitted controls, shuffle and repeat
 * settings, and queue.
 */
package io.github.lordezo.pandora

/**
 * Together the defaults give an idle state with every control off and no queue.
 */
data class MusicPlaybackState(
    val uri: String = "",
    val artist: String = "",
    val playing: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    val seekable: Boolean = false,
    val canPlay: Boolean = false,
    val canPrevious: Boolean = false,
    val canNext: Boolean = false,
    val canShuffle: Boolean = false,
    val canRepeat: Boolean = false,
    val shuffle: Boolean = false,
    val repeat: Int = 0,
    val queue: List<MusicQueueItem> = emptyList(),
    val canSelect: Boolean = false,
    val advancing: Boolean = false
)
