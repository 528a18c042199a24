package io.github.lordezo.pandora

import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** Minimal library entry built from the item's metadata, enough to look up its artwork. */
fun MediaItem.artworkEntry(): LibraryEntry {
    val m = this.mediaMetadata
    // Missing metadata becomes empty strings, and mime is only "video/mp4" or "audio/mpeg", chosen
    // from the "video" extra.
    return LibraryEntry(
        uri = mediaId,
        title = m.title?.toString() ?: "",
        mime = if (m.extras?.getBoolean("video") == true) "video/mp4" else "audio/mpeg",
        album = m.albumTitle?.toString() ?: "",
        artist = m.artist?.toString() ?: "",
    )
}

/** Reconstruct a full [MediaItem] from a library entry, playable and tagged with its album metadata. */
fun LibraryEntry.mediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(uri).setUri(uri).setMimeType(mime)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title).setArtist(artist.ifBlank { null }).setAlbumTitle(album.ifBlank { null })
                .setArtworkUri(LibraryArtwork.file(this)?.let { Uri.fromFile(it) })
                .setAlbumArtist(albumArtist.ifBlank { null })
                .setTrackNumber(track.takeIf { it > 0 }).setDiscNumber(disc.takeIf { it > 0 })
                .setExtras(Bundle().apply {
                    // artworkEntry reads "video" back to pick its mime, so the key must match
                    // there.
                    putBoolean("video", video); putString("category", category)
                    putLong("durationMs", durationMs)
                })
                .build(),
        )
        .build()
