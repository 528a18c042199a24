/*
 * Adds a seek bar to a library card only for the entry that is playing now, and never while
 * selection mode is on.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class LibraryCardSeekBar(
    private val selectionMode: Boolean,
    private val playback: LibraryPlayback,
    private val entry: LibraryEntry,
    private val palette: LibraryPalette,
    private val source: Color?,
    private val backdrop: LibraryBackdrop,
    private val layout: LibraryLayout
) {
    @Composable
    operator fun invoke() {
        // Only the entry that is currently playing gets a seek bar
        if (!selectionMode && playback.uri == entry.uri) {
            LibrarySeekBar(
                uri = entry.uri,
                playback = playback,
                palette = palette,
                source = source,
                backdrop = backdrop,
                compact = layout != LibraryLayout.STANDARD
            )
        }
    }
}
