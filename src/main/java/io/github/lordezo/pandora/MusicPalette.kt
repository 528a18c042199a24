/*
 * Bundles five Compose colors used together as one music theme.
 */
package io.github.lordezo.pandora

import androidx.compose.ui.graphics.Color

internal data class MusicPalette(
    val top: Color,
    val bottom: Color,
    val accent: Color,
    val onAccent: Color,
    val secondary: Color,
)
