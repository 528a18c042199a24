/*
 * Keeps favorites, playlists, folders and albums as one LibraryCollections value, saved as JSON in
 * shared preferences and published through a StateFlow. Playback positions per URI go in a second
 * preferences file. Both preference handles are lateinit, so init must run before any other call.
 * Every collection edit goes through change, which saves before it publishes.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

object LibraryExtras {
    private lateinit var prefs: SharedPreferences
    private lateinit var bookmarks: SharedPreferences
    /**
     * Holds an empty value until init loads the saved data, and then each committed replacement.
     */
    val state = MutableStateFlow(LibraryCollections())

    fun init(context: Context) {
        prefs = context.getSharedPreferences("library_collections", Context.MODE_PRIVATE)
        bookmarks = context.getSharedPreferences("playback_bookmarks", Context.MODE_PRIVATE)
        state.value = LibraryCollections.parse(prefs.getString("data", "{}") ?: "{}")
    }

    /**
     * Synchronized so that two edits cannot read the same old value and lose one update; the block
     * runs inside the lock.
     */
    @Synchronized
    private fun change(block: (LibraryCollections) -> LibraryCollections) {
        val next = block(state.value)
        // commit blocks until the write finishes; if it fails, this throws and state keeps the
        // previous value, so memory never runs ahead of disk.
        if (!prefs.edit().putString("data", next.json()).commit()) {
            error("ライブラリー設定を保存できませんでした。")
        }
        state.value = next
    }

    /**
     * Toggles membership, so calling it twice with the same URI restores the original favorites.
     */
    fun favorite(uri: String) = change { collections ->
        collections.copy(
            favorites = if (uri in collections.favorites) {
                collections.favorites - uri
            } else {
                collections.favorites + uri
            },
        )
    }

    fun create(name: String, uris: List<String> = emptyList()): String {
        // Names are trimmed, cut to 60 characters and must not be blank, e.g. "  Mix  " becomes
        // "Mix".
        val displayName = name.trim().take(60)
        require(displayName.isNotEmpty()) { "名前を入力してください。" }
        val id = UUID.randomUUID().toString()
        change { collections ->
            collections.copy(
                playlists = collections.playlists + UserPlaylist(id, displayName, uris.distinct()),
            )
        }
        return id
    }

    /**
     * The require check runs inside change, so a blank name throws before anything is written; an
     * unknown id leaves the playlists unchanged.
     */
    fun rename(id: String, name: String) = change { collections ->
        val displayName = name.trim().take(60)
        require(displayName.isNotEmpty())
        collections.copy(
            playlists = collections.playlists.map {
                if (it.id == id) it.copy(name = displayName) else it
            },
        )
    }

    fun deletePlaylist(id: String) = change { collections ->
        collections.copy(playlists = collections.playlists.filterNot { it.id == id })
    }

    fun add(id: String, uris: List<String>) = change { it.addTo(id, uris) }

    fun removeFrom(id: String, uris: Set<String>) = change { collections ->
        collections.copy(
            playlists = collections.playlists.map { playlist ->
                if (playlist.id != id) {
                    playlist
                } else {
                    // Removes every occurrence of each given URI, but only from the playlist with
                    // this id.
                    playlist.copy(uris = playlist.uris.filterNot(uris::contains))
                }
            },
        )
    }

    fun createFolder(name: String, uris: List<String> = emptyList()): String {
        val displayName = name.trim().take(60)
        require(displayName.isNotEmpty()) { "名前を入力してください。" }
        val id = "folder:${UUID.randomUUID()}"
        // Adding the folder and moving the URIs into it happen in one change, so both are saved
        // together.
        change { collections ->
            collections
                .copy(folders = collections.folders + UserPlaylist(id, displayName))
                .moveToFolder(id, uris)
        }
        return id
    }

    fun renameFolder(id: String, name: String) = change { collections ->
        val displayName = name.trim().take(60)
        require(displayName.isNotEmpty())
        collections.copy(
            folders = collections.folders.map {
                if (it.id == id) it.copy(name = displayName) else it
            },
        )
    }

    fun deleteFolder(id: String) = change { collections ->
        collections.copy(folders = collections.folders.filterNot { it.id == id })
    }

    fun moveToFolder(id: String, uris: List<String>) = change { collections ->
        collections.moveToFolder(id, uris)
    }

    fun saveAlbum(id: String?, name: String, uris: List<String>): String {
        // A null id creates a new album id; an existing id is passed to withAlbum with the new
        // name and URIs.
        val albumId = id ?: "album:${UUID.randomUUID()}"
        val displayName = name.trim().take(60)
        require(displayName.isNotEmpty())
        change { it.withAlbum(UserPlaylist(albumId, displayName, uris)) }
        return albumId
    }

    fun createAlbum(name: String, uris: List<String>): String = saveAlbum(null, name, uris)

    fun deleteAlbum(id: String) = change { collections ->
        collections.copy(albums = collections.albums.filterNot { it.id == id })
    }

    /**
     * The URI is dropped from the collections first; the bookmark removal is then written
     * asynchronously through apply.
     */
    fun forget(uri: String) {
        change { it.without(uri) }
        bookmarks.edit().remove(uri).apply()
    }

    fun position(uri: String, duration: Long): Long =
        resumablePosition(bookmarks.getLong(uri, 0L), duration)

    fun rememberPosition(uri: String, position: Long, duration: Long) {
        // Blank URIs and zero or negative durations are ignored.
        if (uri.isBlank() || duration <= 0L) return
        val saved = resumablePosition(position, duration)
        // Skips the write when the adjusted position already matches the stored one.
        if (bookmarks.getLong(uri, 0L) != saved) {
            bookmarks.edit().putLong(uri, saved).apply()
        }
    }
}
