/*
 * Click handler that starts the player on an album's first track and passes the album's id as the
 * collection.
 */
package io.github.lordezo.pandora

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenAlbumAction(
    private val album: MusicAlbum,
    private val transport: LibraryPlayback,
    private val context: Context,
    private val collectionState: MutableState<String>,
    private val sortNameState: MutableState<String>,
    private val dubbedOnlyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // An album with no tracks does nothing; otherwise album.id is passed as collectionOverride
        // alongside the first track's uri.
        album.tracks.firstOrNull()?.let { track -> libraryScreenLaunchPlayer(transport, context, collectionState, sortNameState, dubbedOnlyState, track.uri, collectionOverride = album.id) }
    }
}
