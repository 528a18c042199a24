package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class EditArtworkAction(
    private val item: LibraryEntry,
    private val artworkTargetState: MutableState<String>,
    private val artworkTitleState: MutableState<String>,
    private val artworkAlbumState: MutableState<String?>,
    private val artworkTrackState: MutableState<String?>,
) : () -> Unit {
    /**
     * Passes the whole entry, not just its uri, together with the four artwork states.
     */
    override fun invoke() = libraryScreenEditArtwork(artworkTargetState, artworkTitleState, artworkAlbumState, artworkTrackState, item)
}
