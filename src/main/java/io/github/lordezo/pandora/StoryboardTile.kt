/*
 * Immutable value locating one tile rectangle, by offset and size, inside the image at url.
 */
package io.github.lordezo.pandora

data class StoryboardTile(
    val url: String,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
