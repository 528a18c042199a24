/*
 * Immutable progress snapshot with an optional fraction and ETA, plus speed and detail text.
 */
package io.github.lordezo.pandora

data class TransferProgress(
    val fraction: Float?,
    val speed: String,
    val eta: Double?,
    val detail: String,
)
