/*
 * Holds the four colours used to draw the bubble.
 */
package io.github.lordezo.pandora

import androidx.compose.ui.graphics.Color

internal data class BubblePalette(
    val accent: Color,
    val surface: Color,
    val ring: Color,
    val track: Color,
)
