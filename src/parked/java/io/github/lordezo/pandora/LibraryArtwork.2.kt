package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

fun albumArtworkKey(id: String) = "album:$id"
fun trackArtworkKey(uri: String) = "track:$uri"

fun libraryArtworkKeys(
    entry: LibraryEntry,
    data: LibraryCollections,
): List<String> {
    if (entry.video) return emptyList()
    val playlist = data.albums.firstOrNull { entry.uri in it.uris }
    return listOfNotNull(
        trackArtworkKey(entry.uri),
        playlist?.let { albumArtworkKey(it.id) },
        if (playlist == null) {
            // Entries in no album fall back to a key from the album name, or album-unknown when
            // the name is blank.
            albumArtworkKey(albumNameKey(entry.album).let { if (it.isNotBlank()) albumId(it) else "album-unknown" })
        } else null,
    )
}

@Composable
fun rememberLibraryArtwork(entry: LibraryEntry?, album: String? = null): State<Bitmap?> {
    val context = LocalContext.current
    val artworks by LibraryArtwork.state.collectAsStateWithLifecycle()
    val extras by LibraryExtras.state.collectAsStateWithLifecycle()
    // Any change in these values, including new artwork or album data, restarts the load.
    val keys = listOf(entry, album, artworks, extras.albums)
    val load = remember(entry, context, album) {
        suspend { entry?.let { LibraryRepository.artwork(context, it, album) } }
    }
    return rememberArtworkResult(keys, load)
}

/**
 * A changed artworkKey discards the old state, so the result is null until load returns.
 */
@Composable
fun rememberArtworkResult(artworkKey: Any?, load: suspend () -> Bitmap?): State<Bitmap?> =
    key(artworkKey) { produceState<Bitmap?>(initialValue = null) { value = load() } }
