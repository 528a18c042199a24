/*
 * Immutable player snapshot holding the current item, play flag, position, duration and which
 * controls are enabled; defaults describe an idle, empty player.
 */
package io.github.lordezo.pandora

data class LibraryPlayerState(
    val uri: String = "",
    val title: String = "",
    val artist: String = "",
    val playing: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    val seekable: Boolean = false,
    val canPlay: Boolean = false,
    val canPrevious: Boolean = false,
    val canNext: Boolean = false,
    val advancing: Boolean = false,
)
