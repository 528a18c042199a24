/*
 * Builds an in-memory browse tree for car media browsing out of library entries. The root has four
 * category nodes: albums, songs, favorites and playlists. Albums and playlists each hold a node
 * per collection, and every collection holds its tracks. The whole tree is built in init, and
 * item, children, coverEntry, search and queue only read the resulting maps. Lists longer than
 * CAR_PAGE_SIZE are nested into page containers, and queue turns a selected container or track
 * into a track list with a start index.
 */
package io.github.lordezo.pandora

import java.util.Base64

const val CAR_ROOT = "car:root"
const val CAR_PLAYLISTS = "car:playlists"
const val CAR_ALBUMS = "car:albums"
const val CAR_SONGS = "car:songs"
const val CAR_FAVORITES = "car:favorites"
const val CAR_PAGE_SIZE = 80

/**
 * URL-safe Base64 output has no ':' or '/', so encoded parts cannot blur the separators in ids
 * like "car:track:…:…" or "/page:".
 */
internal fun carKey(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

fun <T> carPage(items: List<T>, page: Int, size: Int): List<T> {
    require(page >= 0 && size > 0)
    // Long math keeps page*size from overflowing Int. With 250 items and size 80, page 3 starts at
    // 240 and returns 10 items, and page 4 starts at 320 and returns an empty list.
    val start = page.toLong() * size
    if (start >= items.size) return emptyList()
    return items.subList(start.toInt(), minOf(start + size, items.size.toLong()).toInt())
}

// Negative positions become 0; with a known duration the position is capped at it.
fun carStartPosition(position: Long, duration: Long): Long =
    when {
        // For example, position 300000 with duration 240000 gives 240000, while a duration of 0 or
        // less leaves the position unchanged.
        position < 0L -> 0L
        duration > 0L -> position.coerceAtMost(duration)
        else -> position
    }

class CarMusicCatalog(entries: List<LibraryEntry>, data: LibraryCollections) {
    val songs: List<LibraryEntry>
    private val byUri: Map<String, LibraryEntry>
    private val nodes = mutableMapOf<String, CarMusicNode>()
    private val children = mutableMapOf<String, List<CarMusicNode>>()
    private val groups = mutableMapOf<String, List<LibraryEntry>>()
    val root = CarMusicNode(CAR_ROOT, "Youtube Pandora!")

    init {
        songs = entries
            .filter { it.mime.startsWith("audio/") && it.uri.startsWith("content://") }
            .distinctBy { it.uri }
            .sortedWith(compareBy<LibraryEntry> { libraryTitleKey(it.title) }.thenBy { it.uri })
        byUri = songs.associateBy { it.uri }
        nodes[root.id] = root
        val albums = libraryAlbums(songs, data).filter { it.tracks.isNotEmpty() }
        val favorites = songs.filter { it.uri in data.favorites }
        // Playlist uris missing from songs are dropped, and playlists left empty are omitted, so
        // the root counts reflect the filtered lists.
        val playlists = data.playlists
            .map { it to it.uris.mapNotNull(byUri::get) }
            .filter { it.second.isNotEmpty() }
        putChildren(
            CAR_ROOT,
            listOf(
                CarMusicNode(CAR_ALBUMS, "アルバム", "${albums.size}枚"),
                CarMusicNode(CAR_SONGS, "曲", "${songs.size}曲"),
                CarMusicNode(CAR_FAVORITES, "お気に入り", "${favorites.size}曲"),
                CarMusicNode(CAR_PLAYLISTS, "プレイリスト", "${playlists.size}件")
            )
        )
        putTracks(CAR_SONGS, songs)
        putTracks(CAR_FAVORITES, favorites)
        // putTracks runs inside map, so each album's track group exists before the album list
        // itself is stored.
        putChildren(CAR_ALBUMS, albums.map { album ->
            val id = "car:album:${carKey(album.id)}"
            putTracks(id, album.tracks, album.id)
            CarMusicNode(id, album.name, "${album.tracks.size}曲", null, id, album.id)
        })
        putChildren(CAR_PLAYLISTS, playlists.map { (playlist, tracks) ->
            val id = "car:playlist:${carKey(playlist.id)}"
            putTracks(id, tracks)
            CarMusicNode(id, playlist.name, "${tracks.size}曲", null, id)
        })
    }

    private fun putTracks(id: String, rows: List<LibraryEntry>, albumId: String? = null) {
        // groups keeps each container's deduplicated track list for queue and coverEntry.
        val tracks = rows.distinctBy { it.uri }
        groups[id] = tracks
        putChildren(
            id,
            tracks.map { track ->
                CarMusicNode(
                    "car:track:${carKey(id)}:${carKey(track.uri)}",
                    track.title,
                    track.artist,
                    track,
                    id,
                    albumId
                )
            }
        )
    }

    private fun putChildren(id: String, rows: List<CarMusicNode>) {
        // Every row is registered in nodes even when paged, so item finds it directly by id.
        rows.forEach { nodes[it.id] = it }
        // Lists longer than CAR_PAGE_SIZE are split into nested page containers,
        // each holding at most CAR_PAGE_SIZE children.
        if (rows.size <= CAR_PAGE_SIZE) {
            children[id] = rows
            return
        }
        var stride = CAR_PAGE_SIZE
        // The stride is multiplied by 80 until at most 80 pages remain. With 7000 rows, stride 80
        // would give 88 pages, so the stride becomes 6400 and gives 2 pages. The first page then
        // splits into 80 pages of 80, and the second into 8 pages.
        while ((rows.size.toLong() + stride - 1) / stride > CAR_PAGE_SIZE) stride *= CAR_PAGE_SIZE
        val container = rows.chunked(stride).mapIndexed { index, chunk ->
            val pageId = "$id/page:$index"
            // Labels are 1-based: page 1 with stride 6400 and 600 rows reads "6401–7000".
            val start = index * stride + 1
            val pageMeta = CarMusicNode(
                pageId,
                "$start–${start + chunk.size - 1}",
                "${chunk.first().title} … ${chunk.last().title}"
            )
            nodes[pageId] = pageMeta
            putChildren(pageId, chunk)
            pageMeta
        }
        children[id] = container
    }

    /**
     * A bare content uri, which is the id search results use, resolves to an unstored node in the
     * CAR_SONGS group.
     */
    fun item(id: String): CarMusicNode? = nodes[id] ?: byUri[id]?.let {
        CarMusicNode(id, it.title, it.artist, it, CAR_SONGS)
    }

    /**
     * Returns null for leaves and unknown ids, and an empty list for a page past the end.
     */
    fun children(id: String, page: Int, size: Int): List<CarMusicNode>? =
        children[id]?.let { carPage(it, page, size) }

    /**
     * Containers use their first track as the cover, while root, categories and page containers
     * give null.
     */
    fun coverEntry(node: CarMusicNode): LibraryEntry? = node.entry ?: groups[node.id]?.firstOrNull()

    fun search(query: String): List<CarMusicNode> {
        // Matches substrings of the normalized fields and returns at most CAR_PAGE_SIZE songs, in
        // song order, with the uri as the node id.
        val key = albumNameKey(query.trim()).take(200)
        if (key.isBlank()) return emptyList()
        return songs
            .filter {
                listOf(it.title, it.artist, it.album, it.albumArtist).any { field ->
                    albumNameKey(field).contains(key)
                }
            }
            .take(CAR_PAGE_SIZE)
            .map { CarMusicNode(it.uri, it.title, it.artist, it, CAR_SONGS) }
    }

    fun queue(id: String): CarMusicQueue? {
        val item = item(id) ?: return null
        // A container with tracks plays its whole group from index 0, and any other container
        // gives null.
        val entry = item.entry ?: return groups[id]?.takeIf { it.isNotEmpty() }?.let { CarMusicQueue(it, 0) }
        val rows = groups[item.group] ?: return null
        // For example, the sixth track of an album gives CarMusicQueue(albumTracks, 5), and a
        // track missing from its group gives null.
        val index = rows.indexOfFirst { it.uri == entry.uri }.takeIf { it >= 0 } ?: return null
        return CarMusicQueue(rows, index)
    }
}
