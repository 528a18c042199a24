package io.github.lordezo.pandora

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** Minimal library entry built from the item's metadata, enough to look up its artwork. */
fun artworkEntry(item: MediaItem): LibraryEntry {
    val m = item.mediaMetadata
    // Missing metadata becomes empty strings, and mime is only "video/mp4" or "audio/mpeg", chosen
    // from the "video" extra.
    return LibraryEntry(
        uri = item.mediaId,
        title = m.title?.toString() ?: "",
        mime = if (m.extras?.getBoolean("video") == true) "video/mp4" else "audio/mpeg",
        album = m.albumTitle?.toString() ?: "",
        artist = m.artist?.toString() ?: "",
    )
}

/** Reconstruct a full [MediaItem] from a library entry, playable and tagged with its album metadata. */
fun mediaItem(entry: LibraryEntry): MediaItem = with(entry) {
    MediaItem.Builder()
        .setMediaId(uri).setUri(uri).setMimeType(mime)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title).setArtist(artist.ifBlank { null }).setAlbumTitle(album.ifBlank { null })
                .setArtworkUri(LibraryArtwork.file(entry)?.let { Uri.fromFile(it) })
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
}

/** Width to height of the video as shown, 16:9 while the size is still unknown. */
internal fun pipAspect(width: Int, height: Int, pixelWidthHeightRatio: Float): Float =
    if (width <= 0 || height <= 0) 16f / 9f else width * pixelWidthHeightRatio / height
