/*
 * Turns raw library entries into music metadata and album groupings. Tag strings are parsed into
 * track and disc numbers and cleaned titles, which musicMetadata writes into LibraryEntry copies.
 * libraryAlbums then builds user-defined albums from collection data, then tag-based albums
 * grouped by a normalised name key and given SHA-256 ids, then one trailing album for untagged
 * tracks; albumTracks orders the tracks in each. Album ids are recognised separately so queue
 * playback can decide whether to resume a position.
 */
package io.github.lordezo.pandora

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

internal fun sectionEntries(
    entries: List<LibraryEntry>,
    section: LibrarySection,
): List<LibraryEntry> = entries.filter { it.video == (section == LibrarySection.VIDEO) }

internal const val MUSIC_ALBUM_ROOT = "albums"

/**
 * Only the part before a slash is read, so "3/12" gives 3. Null or unparsable text gives 0, and
 * values are clamped to 0..999.
 */
internal fun musicNumber(text: String?): Int =
    text.orEmpty().substringBefore('/').trim().toIntOrNull()?.coerceIn(0, 999) ?: 0

/**
 * Group 1 is a one-to-three digit number, group 2 the separator (punctuation or plain spaces),
 * group 3 the rest of the title starting at a non-space.
 */
private val trackPrefix = Regex("""^\s*([0-9]{1,3})(\s*[-._]\s*|\s+)(\S.*)$""")

internal fun musicTrackPrefix(title: String, track: Int = 0): Int {
    val hit = trackPrefix.matchEntire(title) ?: return 0
    val number = hit.groupValues[1].toInt()
    if (number <= 0) return 0
    val padded = hit.groupValues[1].length > 1 && hit.groupValues[1].startsWith('0')
    // A bare "5 Seconds" prefix counts only when 5 equals the known track, while "05 Seconds" or
    // "5 - Seconds" always counts, so numbers that are part of a name survive.
    val trusted = track == number || padded || hit.groupValues[2].any { it in "-._" }
    return if (trusted) number else 0
}

internal fun musicTitle(title: String, track: Int = 0): String {
    // The non-null assertion holds because musicTrackPrefix returns nonzero only after the same
    // regex matched.
    val text = if (musicTrackPrefix(title, track) > 0) trackPrefix.matchEntire(title)!!.groupValues[3] else title
    return text.trim()
}

/**
 * Video entries pass through unchanged. A blank title tag falls back to the current title, and a
 * missing track tag falls back to a prefix number taken from that title.
 */
internal fun LibraryEntry.musicMetadata(
    titleTag: String?,
    artistTag: String?,
    albumTag: String?,
    albumArtistTag: String?,
    trackTag: String?,
    discTag: String?,
): LibraryEntry = if (video) this else copy(
    title = musicTitle(
        titleTag?.trim()?.takeIf(String::isNotEmpty) ?: this.title,
        musicNumber(trackTag).takeIf { it > 0 } ?: musicTrackPrefix(this.title),
    ),
    artist = artistTag.orEmpty().trim(),
    album = albumTag.orEmpty().trim(),
    albumArtist = albumArtistTag.orEmpty().trim(),
    track = musicNumber(trackTag).takeIf { it > 0 } ?: musicTrackPrefix(this.title),
    disc = musicNumber(discTag),
)

internal fun albumTracks(entries: List<LibraryEntry>): List<LibraryEntry> {
    // Disc 0 sorts as disc 1, and track 0 sorts after numbered tracks via Int.MAX_VALUE; ties fall
    // to title, then uri.
    val disc = compareBy<LibraryEntry> { it.disc.takeIf { n -> n > 0 } ?: 1 }
    val order = disc.thenComparator { left, right ->
        val leftTrack = left.track.takeIf { it > 0 } ?: Int.MAX_VALUE
        val rightTrack = right.track.takeIf { it > 0 } ?: Int.MAX_VALUE
        compareValues(leftTrack, rightTrack)
    }.then(compareBy<LibraryEntry> { it.title }).thenBy { it.uri }
    return entries.filterNot { it.video }.sortedWith(order)
}

internal fun libraryAlbums(
    entries: List<LibraryEntry>,
    data: LibraryCollections,
): List<MusicAlbum> {
    // When uris repeat, only the first entry is kept.
    val music = entries.filterNot { it.video }.distinctBy { it.uri }
    // Uris placed in any custom album are left out of the tag and unknown albums, though one uri
    // may sit in several custom albums.
    val reserved = data.albums.flatMap { it.uris }.toSet()
    val custom = data.albums.map { custom ->
        MusicAlbum(
            id = custom.id,
            name = custom.name,
            artist = "",
            tracks = albumTracks(music.filter { it.uri in custom.uris }),
            manual = true,
        )
    }
    // Names differing only in case, width or spacing share a key and merge; the shown name is the
    // first entry's trimmed album.
    val groups = music.filter { it.uri !in reserved && albumNameKey(it.album).isNotBlank() }
        .groupBy { albumNameKey(it.album) }
        .map { (key, value) ->
            val artists = value.mapNotNull { it.albumArtist.ifBlank { it.artist }.takeIf(String::isNotBlank) }
                .distinctBy { albumNameKey(it) }
            MusicAlbum(
                id = albumId(key),
                name = value.first().album.trim(),
                artist = artists.singleOrNull().orEmpty().ifBlank {
                    if (artists.isEmpty()) "" else "複数のアーティスト"
                },
                tracks = albumTracks(value),
                legacyIds = value.map {
                    albumId(
                        it.album.trim().lowercase(Locale.ROOT) + "\u0000" +
                            it.albumArtist.ifBlank { it.artist }.trim().lowercase(Locale.ROOT),
                    )
                }.toSet(),
            )
        }
    val unknown = music.filter { it.uri !in reserved && albumNameKey(it.album).isBlank() }
    // Custom and tag albums sort together; the untagged album is always appended last.
    val albums = (custom + groups).sortedBy { libraryTitleKey(it.name) }
    return albums + if (unknown.isEmpty()) {
        emptyList()
    } else {
        listOf(
            MusicAlbum(
                id = "album-unknown",
                name = "アルバム情報なし",
                artist = "",
                tracks = albumTracks(unknown),
            ),
        )
    }
}

internal fun isAlbumCollection(id: String): Boolean =
    id == MUSIC_ALBUM_ROOT || id.startsWith("album:") ||
        id.startsWith("album-tag:") || id == "album-unknown"

internal fun albumQueueResumePosition(
    currentUri: String?,
    requestedUri: String,
    collection: String,
    restoring: Boolean,
    position: Long,
): Long? = position.takeIf {
    // A position is kept only when the same track is requested again inside one specific album,
    // not the albums root, and not while restoring; otherwise null. Negative values clamp to 0.
    !restoring && currentUri == requestedUri && collection != MUSIC_ALBUM_ROOT &&
        isAlbumCollection(collection)
}?.coerceAtLeast(0L)

internal fun albumId(key: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    // Produces 64 lowercase hex characters of SHA-256 over the key bytes in the default charset.
    return "album-tag:" + digest.joinToString("") { "%02x".format(it) }
}

internal fun albumNameKey(name: String): String {
    val text = Normalizer.normalize(name, Normalizer.Form.NFKC)
    return buildString {
        var spaced = false
        for (char in text) {
            // Format characters such as zero-width joiners are dropped.
            if (Character.getType(char) == Character.FORMAT.toInt()) continue
            if (char.isWhitespace() || char == '\u0085') {
                // A space is emitted only before a later visible character once text exists, so "
                // A   B " becomes "a b".
                spaced = isNotEmpty()
            } else {
                if (spaced) append(' ')
                // Typographic apostrophes become ASCII so both spellings group together.
                append(if (char == '\u2019') '\'' else char)
                spaced = false
            }
        }
    }.lowercase(Locale.ROOT)
}
