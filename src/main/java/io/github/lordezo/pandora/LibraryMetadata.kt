package io.github.lordezo.pandora

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.core.net.toUri
import java.io.FileInputStream
import org.json.JSONObject

/**
 * Reads a library file's tags, size and dubbing marker. What was read is kept in the
 * "library_metadata" preferences under the file's revision ("size:modified"), so a reload reads
 * a file again only after it changed.
 */
object LibraryMetadata {
    private val tags = listOf(
        "title" to MediaMetadataRetriever.METADATA_KEY_TITLE,
        "artist" to MediaMetadataRetriever.METADATA_KEY_ARTIST,
        "album" to MediaMetadataRetriever.METADATA_KEY_ALBUM,
        "albumArtist" to MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
        "track" to MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
        "disc" to MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER,
        "genre" to MediaMetadataRetriever.METADATA_KEY_GENRE,
        "width" to MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
        "height" to MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
        "duration" to MediaMetadataRetriever.METADATA_KEY_DURATION,
    )

    private fun preferences(context: Context) =
        context.getSharedPreferences("library_metadata", Context.MODE_PRIVATE)

    fun enrich(context: Context, entry: LibraryEntry, targetSignature: String? = null): LibraryEntry {
        val signature = targetSignature ?: SavedAudioMetadata.revision(context, entry.uri)
        val cached = preferences(context).getString(entry.uri, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { signature != null && it.optString("signature") == signature }
        val read = cached ?: read(context, entry).also { read ->
            if (signature != null) {
                preferences(context).edit().putString(entry.uri, read.put("signature", signature).toString()).apply()
            }
        }
        fun tag(name: String) = read.optString(name).takeIf(String::isNotEmpty)
        val dubbed = SavedAudioMetadata.matches(context, entry.uri, signature) ||
            isAutoDubbedMetadata(tag("genre")) || read.optBoolean("marker")
        return entry.copy(
            durationMs = entry.durationMs.takeIf { it > 0 } ?: tag("duration")?.toLongOrNull() ?: 0L,
            width = tag("width")?.toIntOrNull() ?: entry.width,
            height = tag("height")?.toIntOrNull() ?: entry.height,
            autoDubbed = entry.video && dubbed,
        ).musicMetadata(tag("title"), tag("artist"), tag("album"), tag("albumArtist"), tag("track"), tag("disc"))
    }

    /** A file that can't be read gives no tags, so the entry keeps what it had. */
    private fun read(context: Context, entry: LibraryEntry): JSONObject {
        val json = JSONObject()
        runCatching {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, entry.uri.toUri())
                tags.forEach { (name, key) -> retriever.extractMetadata(key)?.let { json.put(name, it) } }
            }
        }
        if (entry.mime == "video/mp4") {
            val marker = runCatching {
                context.contentResolver.openAssetFileDescriptor(entry.uri.toUri(), "r")?.use {
                    mp4DubbingMarker(FileInputStream(it.fileDescriptor).channel, it.startOffset, it.declaredLength)
                }
            }.getOrNull() == true
            json.put("marker", marker)
        }
        return json
    }

    fun remove(context: Context, uri: String) {
        preferences(context).edit().remove(uri).apply()
        SavedAudioMetadata.remove(context, uri)
    }
}
