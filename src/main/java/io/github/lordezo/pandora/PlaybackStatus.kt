/*
 * Snapshot of the current media id, title and playing flag; the defaults mean nothing is loaded.
 */
package io.github.lordezo.pandora

data class PlaybackStatus(val uri: String = "", val title: String = "", val playing: Boolean = false)
