/*
 * Keeps a map from artwork keys to cover file names, stores it as one JSON object in shared
 * preferences and publishes it through a StateFlow. init must run before set, and file returns
 * null until it has run. The composables load a bitmap and restart the load when the entry, album,
 * map or album extras change.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Locally stored covers for albums and tracks, keyed by "album:" or "track:" keys. */
object LibraryArtwork {
    private lateinit var prefs: SharedPreferences
    private lateinit var directory: File
    val state = MutableStateFlow<Map<String, String>>(emptyMap())

    fun init(context: Context) {
        directory = File(context.filesDir, "artwork").canonicalFile
        prefs = context.getSharedPreferences("library_artwork", Context.MODE_PRIVATE)
        // Stored values that are not valid cover names are dropped, and any parse failure starts
        // with an empty map.
        state.value = runCatching {
            val root = JSONObject(prefs.getString("covers", "{}")!!)
            root.keys().asSequence().associateWith { root.getString(it) }.filterValues(::validName)
        }.getOrDefault(emptyMap())
    }

    /**
     * Only bare names such as "cover-x.jpg" pass, so File(directory, name) always refers to a file
     * directly in the artwork directory.
     */
    private fun validName(name: String) =
        name.startsWith("cover-") && name.endsWith(".jpg") &&
            '/' !in name && '\\' !in name && name != ".."

    fun file(key: String): File? {
        if (!::directory.isInitialized) return null
        val name = state.value[key]?.takeIf(::validName) ?: return null
        val f = File(directory, name)
        return if (f.isFile) f else null
    }

    /**
     * Returns the first key that resolves to an existing file, so a track's own cover wins over
     * its album cover.
     */
    fun file(entry: LibraryEntry): File? =
        libraryArtworkKeys(entry, LibraryExtras.state.value).firstNotNullOfOrNull { file(it) }

    @Synchronized
    fun set(key: String, image: File?) {
        check(::prefs.isInitialized)
        require(key.startsWith("album:") || key.startsWith("track:"))
        require(image == null || (
            image.isFile && image.parentFile?.canonicalFile == directory && validName(image.name)
        ))
        val old = state.value[key]
        val next = state.value.toMutableMap()
        if (image == null) next.remove(key) else next[key] = image.name
        val editor = prefs.edit()
        editor.putString("covers", JSONObject(next).toString())
        // The map is published only after commit succeeds, so the flow never shows a state that
        // was not stored.
        check(editor.commit()) { "アートワークを保存できませんでした。" }
        state.value = next
        // Remove the previous cover file once no key refers to it anymore
        if (old != null && old !in next.values && validName(old)) File(directory, old).delete()
    }
}

fun albumArtworkKey(id: String) = "album:$id"
fun trackArtworkKey(uri: String) = "track:$uri"

/**
 * Produces no keys for videos. Otherwise it returns the track key first, then the first collection
 * album holding the uri. When no such album exists, it uses an id derived from the entry's album
 * name, or "album-unknown" when that name is blank.
 */
fun libraryArtworkKeys(
    entry: LibraryEntry,
    data: LibraryCollections,
): List<String> {
    if (entry.video) return emptyList()
    val album = data.albums.firstOrNull { entry.uri in it.uris }
    return listOfNotNull(
        trackArtworkKey(entry.uri),
        album?.let { albumArtworkKey(it.id) },
        if (album == null) {
            albumArtworkKey(albumNameKey(entry.album).let { if (it.isNotBlank()) albumId(it) else "album-unknown" })
        } else null,
    )
}

@Composable
fun rememberLibraryArtwork(entry: LibraryEntry?, album: String? = null): State<Bitmap?> {
    val context = LocalContext.current
    val artworks by LibraryArtwork.state.collectAsStateWithLifecycle()
    val extras by LibraryExtras.state.collectAsStateWithLifecycle()
    val keys = listOf(entry, album, artworks, extras.albums)
    val load = remember(entry, context, album) {
        suspend { entry?.let { LibraryRepository.artwork(context, it, album) } }
    }
    return rememberArtworkResult(keys, load)
}

/**
 * Wrapping the call in key starts a fresh producer when artworkKey changes, so the value returns
 * to null until load finishes.
 */
@Composable
fun rememberArtworkResult(artworkKey: Any?, load: suspend () -> Bitmap?): State<Bitmap?> =
    key(artworkKey) { produceState<Bitmap?>(initialValue = null) { value = load() } }
