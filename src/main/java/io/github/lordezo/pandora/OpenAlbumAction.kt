package io.github.lordezo.pandora

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenAlbumAction(
    private val album: MusicAlbum,
    private val transport: LibraryPlayback,
    private val context: Context,
    private val collectionDelegate: MutableState<String>,
    private val sortNameDelegate: MutableState<String>,
    private val dubbedOnlyDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // An album with no tracks does nothing; otherwise playback starts at its first track and
        // carries the album id.
        album.tracks.firstOrNull()?.let { track -> libraryScreenLaunchPlayer(transport, context, collectionDelegate, sortNameDelegate, dubbedOnlyDelegate, track.uri, collectionOverride = album.id) }
    }
}
