/*
 * Holds one release file with its upload state, size and digest.
 */
package io.github.lordezo.pandora

internal data class ReleaseAsset(
    val name: String,
    val url: String,
    val uploaded: Boolean,
    val size: Long = 0,
    val digest: String = "",
)
