/*
 * Holds a library's favorites, playlists, folders and albums as an immutable value whose edit
 * methods return changed copies, and converts it to and from JSON. parse rebuilds it from text,
 * dropping unnamed or duplicate entries and keeping each track in at most one folder and one
 * album; withAlbum and moveToFolder keep that rule when editing. The top-level functions read it
 * together with the library entries to classify collection keys, count folder contents, pick and
 * sort the entries for a collection, and decide where playback resumes.
 */
package io.github.lordezo.pandora

import org.json.JSONArray
import org.json.JSONObject

data class LibraryCollections(
    val favorites: Set<String> = emptySet(), val playlists: List<UserPlaylist> = emptyList(),
    val folders: List<UserPlaylist> = emptyList(), val albums: List<UserPlaylist> = emptyList()
) {
    /**
     * Removes the track from favorites and from every playlist, folder and album.
     */
    fun without(uri: String) = copy(favorites = favorites - uri, playlists = playlists.map { it.copy(uris = it.uris - uri) },
        folders = folders.map { it.copy(uris = it.uris - uri) }, albums = albums.map { it.copy(uris = it.uris - uri) })
    fun withAlbum(album: UserPlaylist): LibraryCollections {
        require(album.name.isNotBlank()); val trackUris = album.uris.toSet()
        // Replaces any album with the same id, strips the new album's tracks from the others and
        // appends it last; albums A[x,y], B[y,z] plus C[y,y,w] become A[x], B[z], C[y,w].
        return copy(albums = albums.filter { it.id != album.id }.map { it.copy(uris = it.uris.filterNot(trackUris::contains)) } + album.copy(uris = album.uris.distinct()))
    }
    /** The albums, as the player's artwork refresh watches them. */
    fun collections(): List<UserPlaylist> = albums
    /**
     * An unknown id leaves everything unchanged; distinct keeps each track's first position, so
     * re-adding does not reorder.
     */
    fun addTo(id: String, uris: List<String>) = copy(playlists = playlists.map { if (it.id == id) it.copy(uris = (it.uris + uris).distinct()) else it })
    fun moveToFolder(id: String, uris: List<String>): LibraryCollections {
        // An empty id moves the tracks out of every folder, back to the root.
        require(id.isEmpty() || folders.any { it.id == id }) { "フォルダーが見つかりません。" }
        val targets = uris.toSet()
        return copy(folders = folders.map { folder ->
            val base = folder.uris.filterNot(targets::contains)
            // The tracks are removed from all folders first, then appended to the target; F1[a,b],
            // F2[c] moved with a into F2 gives F1[b], F2[c,a].
            folder.copy(uris = (base + if (folder.id == id) uris else emptyList()).distinct())
        })
    }
    fun json(): String = JSONObject().put("favorites", JSONArray(favorites.toList()))
        .put("playlists", JSONArray(playlists.map { it.toJson() }))
        .put("folders", JSONArray(folders.map { it.toJson() })).put("albums", JSONArray(albums.map { it.toJson() })).toString()
    private fun UserPlaylist.toJson() = JSONObject().put("id", id).put("name", name).put("uris", JSONArray(uris))
    companion object {
        // Any parse failure, including malformed JSON, yields an empty library rather than an
        // exception.
        fun parse(text: String): LibraryCollections = runCatching {
            val json = JSONObject(text)
            fun strings(a: JSONArray?) = a?.let { (0 until it.length()).mapNotNull { index -> it.optString(index).takeIf(String::isNotBlank) }.distinct() } ?: emptyList()
            // Entries need a non-blank id and name; names are trimmed and cut to 60 characters,
            // and a repeated id keeps its first entry.
            fun lists(key: String) = (json.optJSONArray(key) ?: JSONArray()).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> val id = o.optString("id"); val name = o.optString("name").trim().take(60); if (id.isNotBlank() && name.isNotBlank()) UserPlaylist(id, name, strings(o.optJSONArray("uris"))) else null } }.distinctBy(UserPlaylist::id) }
            // Within one group, each track stays only in the first entry that lists it.
            fun uniqueTracks(source: List<UserPlaylist>): List<UserPlaylist> { val seen = linkedSetOf<String>(); return source.map { it.copy(uris = it.uris.filter { uri -> seen.add(uri) }) } }
            // Playlists are not passed through uniqueTracks, so one track may appear in several
            // playlists.
            LibraryCollections(strings(json.optJSONArray("favorites")).toSet(), lists("playlists"), uniqueTracks(lists("folders")), uniqueTracks(lists("albums")))
        }.getOrDefault(LibraryCollections())
    }
}

const val LIBRARY_FOLDER_ROOT = "folder-root"

fun isFolderCollection(collection: String): Boolean {
    return collection == LIBRARY_FOLDER_ROOT ||
        collection == "unfiled" ||
        collection.startsWith("folder:")
}

fun folderParent(collection: String): String {
    // Every key other than the root has the root as parent, and the root's parent is empty.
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
            count = folder.uris.toSet().count { it in entryUris },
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
            // The "albums" key itself lists no tracks.
            emptyList()
        } else {
            libraryAlbums(entries, data).firstOrNull { it.matches(collection) }?.tracks.orEmpty()
        }
        return if (sort == LibrarySort.TITLE) tracks.sortedBy { libraryTitleKey(it.title) } else tracks
    }
    val playlist = data.playlists.firstOrNull { it.id == collection }
    val folder = data.folders.firstOrNull { it.id == collection }
    val scopedUris = when {
        // Root and unfiled both show entries that no folder claims.
        collection == "unfiled" || collection == LIBRARY_FOLDER_ROOT -> {
            val assigned = data.folders.flatMap { it.uris }.toSet()
            entries.map { it.uri }.toSet() - assigned
        }
        // Folder ids are checked before "favorites" and playlists, so a folder wins any id clash.
        folder != null -> folder.uris.toSet()
        collection == "favorites" -> data.favorites
        playlist != null -> playlist.uris.toSet()
        else -> null
    }
    val scoped = entries.filter { entry ->
        (scopedUris == null || entry.uri in scopedUris) &&
            (!dubbedOnly || (entry.autoDubbed && entry.video))
    }
    if (playlist != null && sort == LibrarySort.NEWEST) {
        // For playlists, newest means the playlist's own stored order.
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
    // Title and then uri break ties, giving a stable order for equal keys.
    return scoped.sortedWith(comparator.thenBy { it.title }.thenBy { it.uri })
}

fun resumablePosition(position: Long, duration: Long): Long =
    position.takeIf { duration > 10_000L && it >= 5_000L && it < duration - 3_000L } ?: 0L
