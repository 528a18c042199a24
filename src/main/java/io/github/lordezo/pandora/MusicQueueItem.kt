/*
 * One playback queue entry: a track's URI and title, compared by value.
 */
package io.github.lordezo.pandora

data class MusicQueueItem(
    val uri: String,
    val title: String
)
