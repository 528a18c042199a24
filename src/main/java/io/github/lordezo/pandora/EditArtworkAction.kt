package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class EditArtworkAction(
    private val item: LibraryEntry,
    private val artworkTargetDelegate: MutableState<String>,
    private val artworkTitleDelegate: MutableState<String>,
    private val artworkAlbumDelegate: MutableState<String?>,
    private val artworkTrackDelegate: MutableState<String?>,
) : () -> Unit {
    /**
     * Passes the whole entry, not just its uri, together with the four artwork delegates.
     */
    override fun invoke() = libraryScreenEditArtwork(artworkTargetDelegate, artworkTitleDelegate, artworkAlbumDelegate, artworkTrackDelegate, item)
}
