/*
 * Immutable value describing one storyboard sheet: its image URL, time span and frame count.
 */
package io.github.lordezo.pandora

data class StoryboardSheet(
    val url: String,
    val start: Double,
    val duration: Double,
    val frames: Int,
)
