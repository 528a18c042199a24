/*
 * Draws the album tile's play glyph filled, not playing, in the palette's content color.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.Composable

internal class LibraryAlbumTilePlayGlyph(private val palette: LibraryPalette) {
    @Composable operator fun invoke() {
        LibraryPlayGlyph(playing = false, color = palette.content, outlined = false)
    }
}
