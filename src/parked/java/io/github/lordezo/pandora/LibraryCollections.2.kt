package io.github.lordezo.pandora

const val LIBRARY_FOLDER_ROOT = "folder-root"

fun isFolderCollection(collection: String): Boolean {
    return collection == LIBRARY_FOLDER_ROOT ||
        collection == "unfiled" ||
        collection.startsWith("folder:")
}

fun folderParent(collection: String): String {
    return if (collection == LIBRARY_FOLDER_ROOT) "" else LIBRARY_FOLDER_ROOT
}

fun libraryFolderRows(
    entries: List<LibraryEntry>,
    data: LibraryCollections,
    dubbedOnly: Boolean,
): List<LibraryFolderRow> {
    val entryUris = entries
        .filter { entry -> !dubbedOnly || (entry.autoDubbed && entry.video) }
        .map { it.uri }
        .toSet()
    return data.folders.map { folder ->
        LibraryFolderRow(
            id = folder.id,
            name = folder.name,
            itemCount = folder.uris.toSet().count { it in entryUris },
        )
    }
}

fun organizedLibrary(
    entries: List<LibraryEntry>,
    data: LibraryCollections,
    collection: String,
    sort: LibrarySort,
    dubbedOnly: Boolean,
): List<LibraryEntry> {
    if (isAlbumCollection(collection)) {
        val tracks = if (collection == "albums") {
            // The album overview itself holds no tracks.
            emptyList()
        } else {
            libraryAlbums(entries, data).firstOrNull { it.matches(collection) }?.tracks.orEmpty()
        }
        return if (sort == LibrarySort.TITLE) tracks.sortedBy { libraryTitleKey(it.title) } else tracks
    }
    val playlist = data.playlists.firstOrNull { it.id == collection }
    val folder = data.folders.firstOrNull { it.id == collection }
    // An unrecognised collection applies no URI filter, so it keeps every entry.
    val scopedUris = when {
        // The root and unfiled views both show every entry that no folder lists.
        collection == "unfiled" || collection == LIBRARY_FOLDER_ROOT -> {
            val assigned = data.folders.flatMap { it.uris }.toSet()
            entries.map { it.uri }.toSet() - assigned
        }
        folder != null -> folder.uris.toSet()
        collection == "favorites" -> data.favorites
        playlist != null -> playlist.uris.toSet()
        else -> null
    }
    val scoped = entries.filter { entry ->
        (scopedUris == null || entry.uri in scopedUris) &&
            (!dubbedOnly || (entry.autoDubbed && entry.video))
    }
    // Playlists keep their stored order under NEWEST, so the newest sort here means playlist order
    // rather than date added.
    if (playlist != null && sort == LibrarySort.NEWEST) {
        return scoped.sortedBy { playlist.uris.indexOf(it.uri) }
    }
    val comparator: Comparator<LibraryEntry> = when (sort) {
        LibrarySort.NEWEST -> compareByDescending<LibraryEntry> { it.added }
        LibrarySort.OLDEST -> compareBy<LibraryEntry> { it.added }
        LibrarySort.TITLE -> compareBy<LibraryEntry> { libraryTitleKey(it.title) }
        LibrarySort.LONGEST -> compareByDescending<LibraryEntry> { it.durationMs }
        // Unknown duration is unfinished metadata, not a zero-length track
        LibrarySort.SHORTEST -> compareBy<LibraryEntry> { it.durationMs.takeIf { duration -> duration > 0L } ?: Long.MAX_VALUE }
    }
    // Title and then URI break ties so that equal keys still give a stable, repeatable order.
    return scoped.sortedWith(comparator.thenBy { it.title }.thenBy { it.uri })
}

/**
 * Resume only for media over 10 s, after at least 5 s and with over 3 s left; for example, a
 * duration of 60000 and a position of 58000 give 0.
 */
fun resumablePosition(position: Long, duration: Long): Long =
    position.takeIf { duration > 10_000L && it >= 5_000L && it < duration - 3_000L } ?: 0L
