/*
 * Bundles three Compose colors: a surface plus its content and detail colors.
 */
package io.github.lordezo.pandora

import androidx.compose.ui.graphics.Color

data class LibraryPalette(
    val surface: Color,
    val content: Color,
    val detail: Color,
)
