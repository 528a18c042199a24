/*
 * Tracks the MP3 and MP4 files this app saved into the shared Downloads collection and ties each
 * one to the video it came from. init loads the recorded entries from shared preferences, watches
 * MediaStore Downloads, and starts a loop that waits 200 ms after each change signal and then
 * rebuilds state from a query. record stores a new entry, shows it in state at once, and signals a
 * refresh. excludeSaved reads state to deselect videos that are already saved. init must run
 * first, because context is lateinit.
 */
package io.github.lordezo.pandora

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** Pandora が保存したDownloadsを、保存元動画ごとの生きた完成物として追跡する。 */
object SavedDownloads {
    private lateinit var context: Application
    private var started = false
    val state = MutableStateFlow<List<SavedDownload>>(emptyList())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so a burst of MediaStore notifications leaves only one pending signal and the
     * loop refreshes once for the whole burst.
     */
    private val changes = Channel<Unit>(Channel.CONFLATED)
    private val lock = Any()
    /**
     * Persisted entries. They are read and written only under lock, together with state.
     */
    private var known: List<SavedDownload> = emptyList()

    private fun prefs() = context.getSharedPreferences("saved_download_sources", Context.MODE_PRIVATE)

    fun init(context: Context) {
        if (started) return
        started = true
        this.context = context.applicationContext as Application
        // Unreadable or missing JSON gives an empty list instead of failing init. optString lets
        // entries without a range load with an empty one.
        known = runCatching {
            val array = JSONArray(prefs().getString("items", "[]"))
            (0 until array.length()).map {
                val item = array.getJSONObject(it)
                SavedDownload(item.getString("source"), item.getString("format"), item.getString("uri"), item.optString("range"))
            }
        }.getOrDefault(emptyList())
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) { changes.trySend(Unit) }
        }
        this.context.contentResolver.registerContentObserver(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), true, observer)
        scope.launch { for (unused in changes) { delay(200); refresh() } }
        // The first signal fills state once without waiting for a MediaStore change.
        changes.trySend(Unit)
    }

    private suspend fun refresh() {
        try {
            val uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val current = buildList {
                // No cursor: keep the current state untouched
                context.contentResolver.query(uri, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE),
                    "${MediaStore.Downloads.RELATIVE_PATH} IN (?,?) AND ${MediaStore.Downloads.IS_PENDING}=0 AND ${MediaStore.Downloads.SIZE}>0",
                    arrayOf(saveRelativePath("MP4"), saveRelativePath("MP3")), null)?.use { c ->
                    while (c.moveToNext()) {
                        val displayName = c.getString(1).orEmpty()
                        // Rows whose type resolves to neither audio/mpeg nor video/mp4 are
                        // skipped.
                        val format = when (libraryMime(c.getString(2), displayName)) { "audio/mpeg" -> "MP3"; "video/mp4" -> "MP4"; else -> continue }
                        add(ContentUris.withAppendedId(uri, c.getLong(0)).toString() to (displayName to format))
                    }
                } ?: return
            }
            synchronized(lock) {
                val recorded = known.associateBy { it.uri }
                // Only files the query still returns survive, so deleted downloads drop out. An
                // unrecorded file is kept only if legacySavedSource can derive a source from its
                // display name.
                state.value = current.mapNotNull { (uri, stored) ->
                    recorded[uri] ?: legacySavedSource(stored.first)?.let { SavedDownload(it, stored.second, uri) }
                }
            }
        } catch (e: Exception) {
            AppLog.error("保存済み確認", e)
        }
    }

    fun record(video: Video, format: String, uri: String, range: String = "") {
        synchronized(lock) {
            val item = SavedDownload(savedSource(video), format, uri, range)
            // Filtering by uri keeps one entry per file. takeLast drops the oldest entries past
            // 20,000, so a 20,001st record evicts the first.
            known = (known.filterNot { it.uri == uri } + item).takeLast(20_000)
            prefs().edit().putString("items", JSONArray().apply {
                known.forEach { put(JSONObject().put("source", it.source).put("format", it.format).put("uri", it.uri).put("range", it.range)) }
            }.toString()).apply()
            // The new item appears immediately, before the queued refresh rebuilds state from the
            // query.
            state.value = state.value.filterNot { it.uri == uri } + item
        }
        changes.trySend(Unit)
    }

    /**
     * Leaves the videos unchanged while Store is busy. Otherwise it unselects videos already saved
     * in the current format and range identity, and Store.save() runs in both cases.
     */
    fun excludeSaved() = Store.state.update { s ->
        if (s.busy) s else s.copy(videos = s.videos.map { if (state.value.containsDownload(it, s.preferences.format, s.preferences.saveRange.identity())) it.copy(selected = false) else it })
    }.also { Store.save() }
}
