/*
 * Counts from adding an audio folder, each defaulting to zero.
 */
package io.github.lordezo.pandora

data class AudioFolderResult(
    val found: Int = 0,
    val added: Int = 0,
    val duplicate: Int = 0,
    val failures: Int = 0
)
